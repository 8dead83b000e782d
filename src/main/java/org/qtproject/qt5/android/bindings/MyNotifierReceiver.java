/*
 * Builds and posts the notification when an alarm set by MyNotifier fires. It reads the id,
 * channel name, title, message and sound flag from the intent extras, and tapping the notification
 * opens the app's launch activity.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import com.gsoftteam.wordwizard.R;

public class MyNotifierReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // The launch activity is looked up by package name. With request code 0, every
        // notification shares one PendingIntent, which is updated in place.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.gsoftteam.wordwizard");
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pi = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pi = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each notificationId gets its own channel, labelled with channelName. Android keeps a
            // channel's sound from when the channel was first created, so the soundOn of a later
            // call does not change an existing channel.
            final NotificationChannel notificationChannel = new NotificationChannel(Integer.toString(intent.getIntExtra("notificationId", 0)), intent.getStringExtra("channelName"),NotificationManager.IMPORTANCE_DEFAULT);
            // From Android 8 the channel's sound plays, not the builder's, so it is taken off here.
            if (!intent.getBooleanExtra("soundOn", true))
                notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(context, notificationChannel.getId());
        }else
        {
            notificationBuilder = new Notification.Builder(context);
        }
        notificationBuilder
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setSmallIcon(R.mipmap.notification_small_icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setColor(Color.DKGRAY)
                .setContentIntent(pi)
                .setAutoCancel(true);
        // On versions before Android 8 the builder's sound is what plays. The default sound is
        // used when soundOn is true or missing.
        if (intent.getBooleanExtra("soundOn", true))
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Posted with id 0, so each new notification replaces the one shown before, whatever its
        // notificationId.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
