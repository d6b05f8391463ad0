/*
 * On any broadcast, runs a dynamic bundle update check against a fixed URL on an RxJava IO thread,
 * then saves the per-step results and restarts the app. Before the check, it sets a flag in the
 * dynamic_test shared preferences. If the check result reports failure, the consumer marks STEP7
 * as failed. It then writes all BundleUpdateStep values as JSON to dynamic/dynamic_result_temp.txt
 * under the external files directory, clears the activity stack and restarts.
 */
package com.taobao.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.taobao.test.UpdateSettingsActivity;
import com.taobao.update.activity.ActivityStackManager;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.result.BundleUpdateStep;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class DynamicTestReceiver extends BroadcastReceiver{

    /**
     * The URL ends with an empty sourceVersion parameter and is used exactly as written.
     */
    public static final String dynamicTestUrl = "http://update-test.example/rpc/dynamicBundle/get_bdl_data_via_id_v_2_mudp.json?baseVersion=7.10.10.1&muppFileId=25168797&buildTaskId=10218157&sourceVersion=";

    @Override
    public void onReceive(final Context context, Intent intent) {

        //change the default flag
        Observable.create(new ObservableOnSubscribe<UpdateResult>() {
            @Override
            public void subscribe(ObservableEmitter<UpdateResult> emitter) throws Exception {
                // commit writes synchronously, so the flag is stored before UpdateChecker runs.
                context.getSharedPreferences("dynamic_test", Context.MODE_PRIVATE).edit().putBoolean("dynamic_test_key", true).commit();
                // Exactly one value is emitted; because there is no observeOn, the consumer below
                // also runs on this IO thread.
                emitter.onNext(UpdateChecker.execute(dynamicTestUrl));
            }

        }).subscribeOn(Schedulers.io()).
                subscribe(new Consumer<UpdateResult>() {
                    @Override
                    public void accept(UpdateResult updateResult) throws Exception {
                        if (!updateResult.success) {
                            BundleUpdateStep.STEP7.success(false);
                            BundleUpdateStep.STEP7.setMsg("动态部署不成功");
                        }
                        // The result file is written before the activity stack is cleared and the
                        // app restarts.
                        File externalDir = new File(context.getExternalFilesDir(null), "dynamic");
                        externalDir.mkdirs();
                        FileUtils.writeFile(JSON.toJSONString(BundleUpdateStep.values()), new File(externalDir, "dynamic_result_temp.txt"));
                        ActivityStackManager.getInstance().clearActivityStack();
                        UpdateSettingsActivity.restartApp(false);
                    }
                });
    }
}
