/*
 * Runs a QtHost script and checks its printed output. In the notify line, text with spaces,
 * including a double space, ends up whole in the last string argument. The alarm with a 1000 ms
 * delay does not fire during the 999 ms wait and fires in the 1 ms wait that reaches 1000 ms.
 */
package org.qtproject.qt5.android.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class QtHostTest
{
    @Test
    public void textWithSpacesFillsTheLastStringAndTheAlarmFiresOnlyWhenTheClockReachesIt() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new QtHost(new PrintStream(bytes, true)).run(new BufferedReader(new StringReader(
                "MyNotifier.notify 7 Daily Title Some  long text false 1000\nwait 999\nwait 1\n")));
        String out = bytes.toString();
        // Lines from work still running on other threads may come in between; only the host's own lines are checked.
        assertFalse(out.substring(out.indexOf("> wait 999"), out.indexOf("> wait 1\n")).contains("alarm fires"));
        // The firing line lists the receiver's extras in name order, and the posted notification
        // follows on the next line.
        assertTrue(out.substring(out.indexOf("> wait 1\n")).contains("alarm fires: in 0 ms -> MyNotifierReceiver"
                + " {channelName=Daily, message=Some  long text, notificationId=7, soundOn=false, title=Title}\n"
                + "notification channel=7 (Daily) title=Title text=Some  long text sound=off\n"));
    }
}
