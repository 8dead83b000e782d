package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MyNotifierTest
{
    @Test
    public void alarmPostsTheNotificationWithItsExtras() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        MyNotifier.notify(app, 7, "Daily", "Title", "Text", false, 1000);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("7", n.getChannelId());
        assertEquals("Daily", nm.getNotificationChannel("7").getName());
        assertNull(n.sound);
    }
}
