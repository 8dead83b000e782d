/*
 * Schedules and cancels delayed local notifications. notify packs the notification text into a
 * broadcast intent for MyNotifierReceiver and sets a one-shot RTC alarm. cancelNotification
 * rebuilds the matching PendingIntent from requestCode to cancel that alarm.
 */
package org.qtproject.qt5.android.bindings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyNotifier
{
    /**
     * requestCode identifies the alarm. Calling again with the same code updates the stored extras
     * through FLAG_UPDATE_CURRENT instead of adding a second alarm. delay is in milliseconds added
     * to the current wall-clock time.
     */
    public static void notify(Context context, int requestCode, String channelName, String title, String message, boolean bSoundOn, int delay)
    {
        try
        {
            final Intent notificationIntent = new Intent(context, MyNotifierReceiver.class);
            notificationIntent.putExtra("notificationId", requestCode);
            notificationIntent.putExtra("channelName", channelName);
            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("soundOn", bSoundOn);

            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From Android 12, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(context, requestCode, notificationIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
            else
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context, int requestCode)
    {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matching ignores extras, so the same receiver class and requestCode are enough to find
        // the alarm that notify set.
        final Intent notificationIntent = new Intent(context, MyNotifierReceiver.class);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pi = PendingIntent.getBroadcast(context, requestCode, notificationIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        else
            pi = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        pi.cancel();
        alarmManager.cancel(pi);
    }
}
