/*
 * Checks that MyNotifier.notify sets an alarm which, once the Robolectric clock passes its delay,
 * posts a notification on a channel whose id is the notification id. Also checks that
 * cancelNotification removes that alarm before it fires. setAutoSchedule runs before every test,
 * so alarms fire as the looper clock advances.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyNotifierTest
{
    @Before
    public void alarmsFireWhenTheClockPassesThem()
    {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @Test
    public void alarmPostsTheNotificationWithItsExtras() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        MyNotifier.notify(app, 7, "Daily", "Title", "Text", false, 1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 999 ms is one short of the 1000 ms delay, so nothing is posted yet; the next 1 ms
        // reaches it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(Shadows.shadowOf(nm).getNotification(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Notification n = Shadows.shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The id 7 becomes the channel id as text, and the channel takes the given name.
        assertEquals("7", n.getChannelId());
        assertEquals("Daily", nm.getNotificationChannel("7").getName());
        // soundOn false leaves both the notification and its channel without a sound.
        assertNull(n.sound);
        assertNull(nm.getNotificationChannel("7").getSound());
    }

    @Test
    public void cancelledNotificationIsNeverPosted()
    {
        Application app = RuntimeEnvironment.getApplication();
        MyNotifier.notify(app, 8, "Daily", "Title", "Text", true, 1000);
        MyNotifier.cancelNotification(app, 8);
        // 2000 ms passes the 1000 ms delay, so a post would show here if the alarm had been kept.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertNull(Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }
}
