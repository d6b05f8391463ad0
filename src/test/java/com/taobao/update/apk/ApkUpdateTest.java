package com.taobao.update.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateConfig;
import com.taobao.update.UpdateSdk;
import com.taobao.update.adapter.DownloadListener;
import com.taobao.update.adapter.UIConfirm;
import com.taobao.update.apk.cache.ApkCacheManager;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.ui.ConfirmDialogCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest implements DownloadListener, UIConfirm {
    private final List<String> heard = new ArrayList<>();

    public void notifyDownloadProgress(int percentage) {
        if (percentage == 100) {
            heard.add("100%");
        }
    }

    public void notifyDownloadError(String msg) {
        heard.add("error " + msg);
    }

    public void notifyDownloadFinish(String msg) {
        heard.add("finish " + msg);
    }

    public void alertForConfirm(String message, ConfirmDialogCallback callback) {
        heard.add(callback.getTitleText() + " " + message);
        callback.onConfirm();
    }

    private static void deliver(String version, String md5) {
        DataSourceManager.getInstance().addUpdateInfo("{\"main\":{\"version\":\"" + version + "\",\"md5\":\"" + md5
                + "\",\"info\":\"新功能\",\"packageUrl\":\"" + TestSupport.url("app.apk") + "\"}}", UpdateSource.MTOP_SOURCE, null);
    }

    @Test
    public void aNewerApkIsFetchedCheckedConfirmedAndInstalledOrTheUserIsTold() throws Exception {
        File server = TestSupport.startServer();
        ServiceLocator.registerInstance("notify", this);
        ServiceLocator.registerInstance("UIConfirm", this);
        UpdateConfig config = TestSupport.initRuntime();
        config.popDialogBeforeInstall = true;
        new UpdateSdk(new UpdateBuilder(config).enableApkUpdate());
        File apk = TestSupport.write(server, "app.apk", "apk 1.1");
        String md5 = TestSupport.md5(apk);

        deliver("1.1", md5);
        assertEquals("[100%, finish 下载完成, 安装 新功能]", heard.toString());
        Intent install = shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity();
        File cached = ApkCacheManager.instance.getApkFile("1.1");
        assertEquals(Intent.ACTION_VIEW + " " + cached.getPath() + " application/vnd.android.package-archive",
                install.getAction() + " " + install.getData().getPath() + " " + install.getType());

        // the kept file is used again; once cleared it must be fetched
        apk.delete();
        heard.clear();
        deliver("1.1", md5);
        assertEquals("[finish 下载完成, 安装 新功能]", heard.toString());
        ApkCacheManager.instance.clear("1.1");
        assertTrue(!cached.exists());
        heard.clear();
        deliver("1.1", md5);
        assertEquals("[error 下载失败]", heard.toString());

        heard.clear();
        TestSupport.write(server, "app.apk", "apk 1.2");
        deliver("1.2", md5);
        deliver("1.0.0", md5);
        assertEquals("[100%, error md5校验失败, error 当前已是最新版本]", heard.toString());
        shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity();
        assertNull(shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity());
    }
}
