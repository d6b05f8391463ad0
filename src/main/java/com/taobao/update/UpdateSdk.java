/*
 * Wires the update SDK together once, when the app builds it from an UpdateBuilder. The
 * constructor first registers the UI and monitor services, then creates the components the builder
 * asked for, then the ones that always run (dex patch, reset command, foreground check). Only
 * after all of them exist does it call init on each. The lifecycle methods fan each app event out
 * to the components in that same order. Without a context nothing is created, so those calls do
 * nothing.
 */
package com.taobao.update;

import android.content.Context;

import com.taobao.update.adapter.DownloadListener;
import com.taobao.update.adapter.UIConfirm;
import com.taobao.update.adapter.UIToast;
import com.taobao.update.apk.ApkUpdateListener;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.dexpatch.DexPatchManager;
import com.taobao.update.foreground.ForegroundUpdateListener;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.framework.UpdateRuntime;
import com.taobao.update.lightapk.LightApkService;
import com.taobao.update.monitor.UpdateStatistics;
import com.taobao.update.reset.ResetCmdHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and starts the SDK's components and passes the app's lifecycle on to them. Outside the
 * app's main process (UpdateRuntime has no context) it starts nothing.
 */
public class UpdateSdk {
    private final List<BaseUpdateComponent> components = new ArrayList<>();

    public UpdateSdk(UpdateBuilder builder) {
        Context context = UpdateRuntime.getContext();
        if (context == null) {
            return;
        }
        UpdateConfig config = builder.config;
        // Services are registered before any component is constructed, so components can already
        // look them up in their constructors and init.
        registerService("UIConfirm", UIConfirm.class, config.uiConfirmClass);
        registerService("UIToast", UIToast.class, config.uiToastClass);
        registerService("notify", DownloadListener.class, config.uiNotifyClass);
        ServiceLocator.registerInstance("monitor", new UpdateStatistics());

        if (builder.bundleUpdate) {
            // The config holds the delay in seconds and the bundle manager takes milliseconds; for
            // example, 5 becomes 5000.
            components.add(new BundleUpdateManager(config.delayedKillAppTime * 1000, true));
        }
        if (builder.lightApkConfig != null) {
            components.add(new LightApkService());
        }
        if (builder.apkUpdate) {
            components.add(new ApkUpdateListener());
        }
        if (builder.nativeLibUpdate) {
            components.add(new UpdateManager());
        }
        // The dex patch manager is a shared singleton that needs the context before it is added
        // and initialised with the rest.
        DexPatchManager.getInstance().init(context);
        components.add(DexPatchManager.getInstance());
        components.add(new ResetCmdHandler());
        components.add(new ForegroundUpdateListener(config));
        // init runs only once the full list is built, in insertion order.
        for (BaseUpdateComponent component : components) {
            component.init();
        }
    }

    private static void registerService(String name, Class<?> type, Class<?> implClass) {
        // An instance the app already registered for the interface wins; the configured class is
        // then never instantiated. With no class configured, nothing is registered.
        if (implClass == null || ServiceLocator.getInstance(type) != null) {
            return;
        }
        try {
            // Needs a public no-argument constructor. A failure is only logged, and the service
            // stays unregistered.
            ServiceLocator.registerInstance(name, implClass.newInstance());
        } catch (Exception e) {
            Logger.log("cannot create " + implClass.getName(), e);
        }
    }

    public void onBackground() {
        for (BaseUpdateComponent component : components) {
            component.onBackground();
        }
    }

    public void onForeground() {
        for (BaseUpdateComponent component : components) {
            component.onForeground();
        }
    }

    public void onExit() {
        for (BaseUpdateComponent component : components) {
            component.onExit();
        }
    }
}
