/*
 * On a broadcast, sets a dynamic test flag in private preferences and then fetches and applies a
 * dynamic bundle update through RemoteBundleUpdater on an RxJava io thread. It then writes every
 * BundleUpdateStep state as JSON to a file under the app's external files directory and restarts
 * the app. The consumer has no observeOn, so it runs on that same io thread after the update
 * returns.
 */
package com.tmall.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.taobao.test.UpdateSettingsActivity;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.activity.ActivityStackManager;
import com.taobao.update.test.FileUtils;
import com.taobao.update.result.BundleUpdateStep;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 执行指定Url地址的动态部署更新
 */
public class DynamicTestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Observable.create(new ObservableOnSubscribe<UpdateResult>() {
            @Override
            public void subscribe(ObservableEmitter<UpdateResult> emitter) {
                context.getSharedPreferences("dynamic_test", Context.MODE_PRIVATE).edit().putBoolean("dynamic_test_key", true).commit();
                // The URL ends with an empty sourceVersion parameter; the emitted result is
                // available only after execute has finished its fetch, bundle update and Mtop
                // check.
                emitter.onNext(RemoteBundleUpdater.execute("http://test-platform.example/rpc/dynamicBundle/get_bdl_data_via_id_v_2_mudp.json?baseVersion=7.6.2.10&muppFileId=22046088&buildTaskId=3358951&sourceVersion="));
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<UpdateResult>() {
            @Override
            public void accept(UpdateResult updateResult) throws Exception {
                // A failed result overrides STEP7, so the written file records the failure even if
                // no finish callback set it.
                if (!updateResult.success) {
                    BundleUpdateStep.STEP7.success(false);
                    BundleUpdateStep.STEP7.setMsg("动态部署不成功");
                }
                File dynamicDir = new File(context.getExternalFilesDir(null), "dynamic");
                dynamicDir.mkdirs();
                // Written before the activity stack is cleared and the app restarts, so the step
                // states outlast the restart.
                FileUtils.writeFile(JSON.toJSONString(BundleUpdateStep.values()), new File(dynamicDir, "dynamic_result_temp.txt"));
                ActivityStackManager.getInstance().clearActivityStack();
                UpdateSettingsActivity.restartApp(false);
            }
        });
    }
}
