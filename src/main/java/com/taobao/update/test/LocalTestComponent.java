/*
 * In debug builds only, posts a notification that opens the activity handling the UPDATE_TEST
 * action in this app's package when tapped. The notification uses the app icon and is not
 * auto-cancelled. Because the same notification id is used each time, a later call replaces the
 * existing notification instead of adding another.
 */
package com.taobao.update.test;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.datasource.BuildUtils;
import com.taobao.update.framework.BaseUpdateComponent;

public class LocalTestComponent extends BaseUpdateComponent{

    public static void enableLocalTest(){
        if(BuildUtils.isDebug(RuntimeVariables.androidApplication)){
            Intent intent = new Intent("com.taobao.intent.action.UPDATE_TEST");
            // Restricting the intent to this package means the tap resolves only to an activity
            // inside this app.
            intent.setPackage(RuntimeVariables.androidApplication.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(RuntimeVariables.androidApplication, 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(RuntimeVariables.androidApplication)
                    .setSmallIcon(RuntimeVariables.androidApplication.getApplicationInfo().icon)
                    .setContentTitle("提示")
                    .setAutoCancel(false)
                    .setContentText("动态部署配置")
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) RuntimeVariables.androidApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1102,builder.build());
        }

    }
}
