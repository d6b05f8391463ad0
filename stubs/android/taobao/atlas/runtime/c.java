/*
 * Stand-in for the app container's activity tracker: keeps the activities that were created and
 * not yet destroyed, in creation order. It watches them through Application.ActivityLifecycleCallbacks
 * registered on RuntimeVariables.androidApplication; watching starts on each getInstance()
 * that finds a new application set. Activities created before registration are not seen.
 */
package android.taobao.atlas.runtime;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class c {
    private static final c INSTANCE = new c();

    private final List<Activity> activities = new ArrayList<Activity>();

    /** The application whose activities are watched. */
    private Application watched;

    private c() {
    }

    public static c getInstance() {
        INSTANCE.registerIfPossible();
        return INSTANCE;
    }

    /** Finishes every tracked activity; each leaves the stack when it is destroyed. */
    public void clearActivityStack() {
        List<Activity> copy;
        synchronized (activities) {
            copy = new ArrayList<Activity>(activities);
        }
        for (int k = copy.size() - 1; k >= 0; k--) {
            Activity activity = copy.get(k);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** The most recently created activity that is not destroyed yet, or null. */
    public Activity peekTopActivity() {
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    private synchronized void registerIfPossible() {
        Application application = RuntimeVariables.androidApplication;
        if (application == watched || application == null) {
            return;
        }
        watched = application;
        synchronized (activities) {
            activities.clear();
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (activities) {
                    activities.remove(activity);
                    activities.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (activities) {
                    activities.remove(activity);
                }
            }
        });
    }
}
