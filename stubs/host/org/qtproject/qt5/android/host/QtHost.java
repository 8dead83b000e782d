// Stand-in for the Qt host: the Qt C++ game that starts the app and calls its public static methods, and the
// Android system around it (clock, alarms, network, keys, configuration, lifecycle). The program's start:
// builds MyQtActivity under Robolectric, reads the Qt side's calls from standard input, one per line, and prints
// what comes back (native calls into Qt, started activities, notifications, alarms, the app's log lines).
package org.qtproject.qt5.android.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QtHost
{
    static final String APP = "org.qtproject.qt5.android.bindings";

    /** Start: java ... org.qtproject.qt5.android.host.QtHost < calls.txt (see README, "Start"). */
    public static void main(String[] args)
    {
        startStandIns(System.out);
        Result result = new JUnitCore().run(Session.class);
        for (Failure f : result.getFailures())
            System.err.println("host failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The one place where the stand-ins the app talks to start, before the app is built; `out` is where
     * they print. The ad-server stand-in joins here (start it, point the endpoint system properties at it).
     */
    public static void startStandIns(PrintStream out)
    {
        try
        {
            String base = AdServer.start(out);
            System.setProperty("fairbid.config.endpoint", base + "/config");
            System.setProperty("fairbid.events.endpoint", base + "/event");
            System.setProperty("fairbid.exchange.endpoint", base + "/auction");
        }
        catch (java.io.IOException e)
        {
            out.println("error: ad server did not start: " + e);
        }
    }

    /** The Robolectric-run part: the app lives in its sandbox. Standard output carries only the host's lines. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // views draw for real (screenshot)
    public static class Session
    {
        @Test
        public void run() throws Exception
        {
            PrintStream out = System.out;
            System.setOut(System.err); // the framework's own prints go to standard error
            try
            {
                new QtHost(out).run(new BufferedReader(new InputStreamReader(System.in)));
            }
            finally
            {
                System.setOut(out);
            }
        }
    }

    private final PrintStream out;
    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String state = "none";
    private final Set<Notification> seenNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<ShadowAlarmManager.ScheduledAlarm> knownAlarms = new ArrayList<>();
    private ShadowActivity.IntentForResult lastForResult;
    private NetworkInfo onlineInfo;
    private boolean killed;
    private boolean wasVibrating;
    private int requestedOrientation = -1; // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private String lastVibration;
    /** The app's activities the host launched over MyQtActivity (the system's task), newest last. */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private int toastsSeen;
    private Dialog lastDialog;

    public QtHost(PrintStream out)
    {
        this.out = out;
    }

    /** Builds the app, then runs each line of `in` until its end. Call under Robolectric. */
    public void run(BufferedReader in) throws Exception
    {
        QtCalls.out = out;
        ShadowLog.stream = new AppLog(out);
        try
        {
            app = RuntimeEnvironment.getApplication();
            // the manifest's install-time (normal) permissions, granted as the system grants them
            Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                    android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.VIBRATE);
            onlineInfo = connectivity().getActiveNetworkInfo();
            setNetwork(true);
            buildActivity();
            for (String line; (line = in.readLine()) != null; )
                handle(line);
            out.println("bye");
        }
        finally
        {
            QtCalls.out = null;
            ShadowLog.stream = null;
        }
    }

    private void buildActivity()
    {
        Class<? extends Activity> cls;
        try
        {
            cls = Class.forName(APP + ".MyQtActivity", false, QtHost.class.getClassLoader()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            out.println("error: MyQtActivity is not in the build; calls get the application as their Context");
            return;
        }
        try
        {
            controller = Robolectric.buildActivity(cls);
            activity = controller.get();
            controller.setup(); // create, start, postCreate, resume, visible
            state = "resumed";
            out.println("activity " + cls.getSimpleName() + " created, started, resumed");
        }
        catch (Throwable t)
        {
            exception(t);
        }
        settle();
    }

    void handle(String line)
    {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#"))
            return;
        out.println("> " + text);
        String[] parts = text.split("\\s+", 2);
        String cmd = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        try
        {
            switch (cmd)
            {
                case "wait": waitFor(Long.parseLong(rest)); break;
                case "sleep": sleep(Long.parseLong(rest)); break;
                case "pause": pause(); break;
                case "resume": resume(); break;
                case "stop": stop(); break;
                case "destroy": destroy(); break;
                case "key": key(Integer.parseInt(rest)); break;
                case "rotate": case "config": rotate(); break;
                case "network": network(rest); break;
                case "auction": { String[] a = rest.split("\\s+"); out.println(AdServer.answer(a[0], a[1])); break; }
                case "fill": { String[] a = rest.split("\\s+"); StandInAds.setFill(a[0], a[1].equals("on"));
                    out.println("stand-in instance " + a[0] + " fills " + a[1]); break; }
                case "click": { String what = StandInAds.click(); out.println(what == null ? "nothing to click" : "clicked " + what); break; }
                case "close": { String what = StandInAds.close(); out.println(what == null ? "nothing to close" : "closed " + what); break; }
                case "result": result(rest); break;
                case "app": { String[] a = rest.split("\\s+"); out.println(AdServer.serveAs(a[0], a[1])); break; }
                case "screen": screen(); break;
                case "tap": tap(rest); break;
                case "type": { String[] a = rest.split("\\s+", 2); type(a[0], a.length > 1 ? a[1] : ""); break; }
                case "back": back(); break;
                case "screenshot": screenshot(rest); break;
                default:
                    if (cmd.indexOf('.') > 0)
                        callStatic(cmd, rest);
                    else
                        out.println("error: unknown command " + cmd);
            }
        }
        catch (NumberFormatException e)
        {
            out.println("error: not a number: " + rest);
        }
        catch (Throwable t)
        {
            exception(t);
        }
        settle();
    }

    // ---- calls from the Qt side ----

    /** A word, or a "quoted text" (one argument, without its quotes). */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"(?=\\s|$)|\\S+");

    private void callStatic(String cmd, String rest) throws IllegalAccessException
    {
        int dot = cmd.lastIndexOf('.');
        Class<?> cls;
        try
        {
            cls = Class.forName(APP + "." + cmd.substring(0, dot), true, QtHost.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            out.println("error: no class " + cmd.substring(0, dot) + " in " + APP);
            return;
        }
        List<int[]> words = new ArrayList<>(); // start and end of each word in rest, and of its text
        for (Matcher m = WORD.matcher(rest); m.find(); )
            words.add(m.group(1) != null ? new int[] {m.start(), m.end(), m.start(1), m.end(1)}
                    : new int[] {m.start(), m.end(), m.start(), m.end()});

        Method chosen = null;
        Object[] args = null;
        List<String> signatures = new ArrayList<>();
        for (int exact = 1; exact >= 0 && chosen == null; exact--)
            for (Method m : cls.getMethods())
            {
                if (!m.getName().equals(cmd.substring(dot + 1)) || !Modifier.isStatic(m.getModifiers()))
                    continue;
                if (exact == 1)
                    signatures.add(m.toGenericString().replace(APP + ".", ""));
                String[] values = split(m.getParameterTypes(), rest, words, exact == 1);
                if (values != null)
                {
                    chosen = m;
                    args = convert(m.getParameterTypes(), values);
                    break;
                }
            }
        if (chosen == null)
        {
            out.println("error: no public static " + cmd + " taking " + words.size() + " argument(s)"
                    + (signatures.isEmpty() ? "" : "; there is " + String.join(", ", signatures)));
            return;
        }
        if (args == null)
            return;
        Object ret;
        try
        {
            ret = chosen.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            exception(e.getCause());
            return;
        }
        if (chosen.getReturnType() != void.class)
            out.println("return " + ret);
    }

    /**
     * Gives each parameter that is not a Context its word; the last String parameter takes all surplus words
     * (with their spacing) so text can hold spaces. Null when the words do not fit.
     */
    static String[] split(Class<?>[] types, String rest, List<int[]> words, boolean exactOnly)
    {
        List<Integer> inputs = new ArrayList<>();
        int lastString = -1;
        for (int i = 0; i < types.length; i++)
            if (!Context.class.isAssignableFrom(types[i]))
            {
                if (types[i] == String.class)
                    lastString = inputs.size();
                inputs.add(i);
            }
        int surplus = words.size() - inputs.size();
        if (surplus < 0 || (surplus > 0 && (exactOnly || lastString < 0)))
            return null;
        String[] values = new String[types.length];
        for (int k = 0, w = 0; k < inputs.size(); k++)
        {
            int last = w + (k == lastString ? surplus : 0);
            values[inputs.get(k)] = last == w ? rest.substring(words.get(w)[2], words.get(w)[3])
                    : rest.substring(words.get(w)[0], words.get(last)[1]);
            w = last + 1;
        }
        return values;
    }

    /** Null (after printing why) when a word does not convert. */
    private Object[] convert(Class<?>[] types, String[] values)
    {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            Class<?> t = types[i];
            String v = values[i];
            try
            {
                if (Context.class.isAssignableFrom(t))
                {
                    args[i] = t.isInstance(activity) ? activity : t.isInstance(app) ? app : null;
                    if (args[i] == null)
                    {
                        out.println("error: no " + t.getSimpleName() + " to pass");
                        return null;
                    }
                }
                else if (t == String.class) args[i] = v;
                else if (t == int.class) args[i] = Integer.parseInt(v);
                else if (t == long.class) args[i] = Long.parseLong(v);
                else if (t == float.class) args[i] = Float.parseFloat(v);
                else if (t == double.class) args[i] = Double.parseDouble(v);
                else if (t == boolean.class)
                {
                    if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
                        throw new NumberFormatException();
                    args[i] = Boolean.parseBoolean(v);
                }
                else
                {
                    out.println("error: cannot pass a " + t.getName() + " from a line");
                    return null;
                }
            }
            catch (NumberFormatException e)
            {
                out.println("error: '" + v + "' is not a " + t.getSimpleName());
                return null;
            }
        }
        return args;
    }

    // ---- the system's side ----

    /** Advances the clock by ms, running what falls due on the main looper and firing due alarms in order. */
    private void waitFor(long ms)
    {
        long end = SystemClock.uptimeMillis() + ms;
        while (true)
        {
            idle();
            ShadowAlarmManager owner = null;
            ShadowAlarmManager.ScheduledAlarm next = null;
            long nextAt = 0;
            for (ShadowAlarmManager manager : alarmManagers())
                for (ShadowAlarmManager.ScheduledAlarm a : manager.getScheduledAlarms())
                {
                    long at = SystemClock.uptimeMillis() + dueIn(a);
                    if (at <= end && (next == null || at < nextAt))
                    {
                        owner = manager;
                        next = a;
                        nextAt = at;
                    }
                }
            if (next == null)
                break;
            advance(nextAt - SystemClock.uptimeMillis());
            report();
            out.println("alarm fires: " + describe(next));
            knownAlarms.remove(next);
            owner.fireAlarm(next);
        }
        advance(end - SystemClock.uptimeMillis());
    }

    /** Waits ms of real time (for work on other threads), running the main looper as it goes. */
    private void sleep(long ms) throws InterruptedException
    {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < end)
        {
            settle();
            Thread.sleep(10);
        }
    }

    private void pause()
    {
        if (needActivity() && state.equals("resumed"))
        {
            controller.pause();
            state = "paused";
        }
    }

    private void resume()
    {
        if (!needActivity())
            return;
        if (state.equals("stopped"))
            controller.restart().start();
        if (!state.equals("resumed"))
            controller.resume();
        state = "resumed";
    }

    private void stop()
    {
        pause();
        if (needActivity() && state.equals("paused"))
        {
            controller.stop();
            state = "stopped";
        }
    }

    private void destroy()
    {
        stop();
        if (needActivity() && state.equals("stopped"))
        {
            controller.destroy();
            state = "destroyed";
        }
    }

    private void key(int code)
    {
        if (!needActivity())
            return;
        // Only a key-down reaches the activity here, and no key-up ever follows. On Android the
        // system delivers the key-up as well, and Activity's default back handling calls
        // onBackPressed from onKeyUp. So a back key sent this way reaches onBackPressed only if
        // the app's own onKeyDown handles it.
        boolean handled = activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        out.println("key " + code + " -> " + handled);
    }

    /** A configuration change: the orientation turns, the way a rotation reaches the activity. */
    private void rotate()
    {
        if (!needActivity())
            return;
        boolean land = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        controller.configurationChange();
        out.println("configuration " + (land ? "landscape" : "portrait"));
    }

    private void network(String onOff)
    {
        if (!onOff.equals("on") && !onOff.equals("off"))
            out.println("error: network on|off");
        else
        {
            setNetwork(onOff.equals("on"));
            out.println(connectivity().getActiveNetwork() == null ? "network off: no active network"
                    : "network on: active network with INTERNET");
        }
    }

    /** Online: the device's active network, able to reach the internet. Offline: no active network. */
    private void setNetwork(boolean on)
    {
        ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity());
        shadow.setActiveNetworkInfo(on ? onlineInfo : null);
        shadow.setDefaultNetworkActive(on);
        Network n = connectivity().getActiveNetwork();
        if (n != null)
        {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadow.setNetworkCapabilities(n, caps);
        }
    }

    /** Answers the last activity started for a result: OK with the intent that was started, CANCELED with none. */
    private void result(String code)
    {
        boolean ok = code.equals("OK");
        if (!ok && !code.equals("CANCELED"))
            out.println("error: result OK|CANCELED");
        else if (lastForResult == null || !needActivity())
            out.println("error: no activity was started for a result");
        else
        {
            out.println("result " + code + " for request " + lastForResult.requestCode);
            Intent started = lastForResult.intent;
            lastForResult = null;
            // On Android the result data is whatever the started activity passed to setResult.
            // Here, OK always hands back the very intent that was started, and CANCELED hands back
            // null data.
            Shadows.shadowOf(activity).receiveResult(started, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? started : null);
        }
    }

    private boolean needActivity()
    {
        if (controller == null)
            out.println("error: no activity");
        return controller != null;
    }

    // ---- running the looper and telling what happened ----

    private void idle()
    {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long ms)
    {
        if (ms > 0)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void settle()
    {
        try
        {
            idle();
        }
        catch (Throwable t)
        {
            exception(t);
        }
        report();
    }

    /** Prints what the app did since the last report: activities started, notifications, alarms, its end. */
    private void report()
    {
        ShadowActivity.IntentForResult started;
        if (activity != null)
        {
            ShadowActivity shadow = Shadows.shadowOf(activity);
            while ((started = shadow.getNextStartedActivityForResult()) != null)
            {
                if (started.requestCode >= 0)
                    lastForResult = started;
                out.println((started.requestCode >= 0 ? "startActivityForResult " + started.requestCode + " " : "startActivity ")
                        + describe(started.intent));
                if (started.requestCode < 0)
                    launch(started.intent);
            }
            while (shadow.getNextStartedActivity() != null) { }
            if (activity.getRequestedOrientation() != requestedOrientation)
            {
                requestedOrientation = activity.getRequestedOrientation();
                out.println("requestedOrientation " + requestedOrientation);
            }
        }
        else
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; )
                out.println("startActivity " + describe(i));

        for (ActivityController<? extends Activity> c : new ArrayList<>(launched))
            if (c.get().isFinishing())
                finished(c);
        List<Toast> toasts = Shadows.shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++)
        {
            View v = toasts.get(toastsSeen).getView();
            TextView t = v == null ? null : v.findViewById(android.R.id.message);
            out.println("toast " + (t != null ? t.getText() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != lastDialog && dialog != null && dialog.isShowing())
        {
            lastDialog = dialog;
            out.println(("dialog" + (dialog instanceof AlertDialog ? " " + Shadows.shadowOf((AlertDialog) dialog).getTitle()
                    + ": " + Shadows.shadowOf((AlertDialog) dialog).getMessage() : "")).replace("\n", " / "));
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (seenNotifications.add(n))
            {
                NotificationChannel ch = n.getChannelId() == null ? null : nm.getNotificationChannel(n.getChannelId());
                out.println("notification channel=" + n.getChannelId() + (ch == null ? "" : " (" + ch.getName() + ")")
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " sound=" + (n.sound != null ? "on" : "off"));
            }

        ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        String vibration = vibrator.getMilliseconds() + " ms" + (vibrator.getPattern() == null ? ""
                : " pattern " + Arrays.toString(vibrator.getPattern()) + " repeat " + vibrator.getRepeat());
        if (vibrator.isVibrating() && (!wasVibrating || !vibration.equals(lastVibration)))
            out.println("vibration " + vibration);
        wasVibrating = vibrator.isVibrating();
        lastVibration = vibration;

        List<ShadowAlarmManager.ScheduledAlarm> now = new ArrayList<>();
        for (ShadowAlarmManager manager : alarmManagers())
            now.addAll(manager.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm a : knownAlarms)
            if (!containsSame(now, a))
                out.println("alarm cancelled: " + describe(a));
        for (ShadowAlarmManager.ScheduledAlarm a : now)
            if (!containsSame(knownAlarms, a))
                out.println("alarm set: " + describe(a));
        knownAlarms.clear();
        knownAlarms.addAll(now);

        if (!killed && ShadowProcess.wasKilled(Process.myPid()))
        {
            killed = true;
            out.println("killProcess " + Process.myPid() + " (the app ended its process; the host goes on)");
        }
    }

    // ---- the app's own screens: launched, looked at, used ----

    /** An activity of the app's manifest that the app started comes up over MyQtActivity, as the system does. */
    private void launch(Intent intent)
    {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())
                || app.getPackageManager().resolveActivity(intent, 0) == null)
            return;
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
                    QtHost.class.getClassLoader()).asSubclass(Activity.class);
            // Under the standard launch mode, Android would create another instance of the same
            // activity class. Here such a start is dropped: no new instance comes up, and the
            // running one gets no onNewIntent.
            if (activity != null && cls == activity.getClass())
                return;
            if (launched.isEmpty() && controller != null)
                pause();
            launched.add(Robolectric.buildActivity(cls, intent).setup());
            if (launched.size() == 1 && controller != null)
                stop();
            out.println("activity " + cls.getSimpleName() + " created, started, resumed");
        }
        catch (ClassNotFoundException e)
        {
            out.println("error: no class " + intent.getComponent().getClassName());
        }
    }

    private void finished(ActivityController<? extends Activity> c)
    {
        launched.remove(c);
        // The finished screen is paused, stopped and destroyed before MyQtActivity resumes. On
        // Android, the activity below resumes between the finishing activity's onPause and its
        // onStop and onDestroy.
        c.pause().stop().destroy();
        out.println("activity " + c.get().getClass().getSimpleName() + " finished");
        if (launched.isEmpty() && controller != null && !state.equals("destroyed"))
            resume();
    }

    private Dialog topDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private Activity topActivity()
    {
        return launched.isEmpty() ? activity : launched.get(launched.size() - 1).get();
    }

    /** The top window's views (a dialog's, else the top activity's content), measured and laid out on the screen. */
    private View topWindow()
    {
        Dialog d = topDialog();
        View root = d != null ? d.getWindow().getDecorView() : topActivity() == null ? null
                : topActivity().getWindow().getDecorView();
        if (root == null)
        {
            out.println("error: no window");
            return null;
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // as tall as the screen, or taller (as if scrolled) until every list shows all its rows
        for (int height = dm.heightPixels, tries = 0; tries < 5; height *= 2, tries++)
        {
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, d != null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            if (!cutList(root))
                break;
        }
        return d != null ? root : root.findViewById(android.R.id.content);
    }

    /** Whether a list in v shows fewer rows than it has. */
    private static boolean cutList(View v)
    {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0
                && ((AdapterView<?>) v).getLastVisiblePosition() < ((AdapterView<?>) v).getCount() - 1)
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (cutList(((ViewGroup) v).getChildAt(i)))
                    return true;
        return false;
    }

    /** `screen`: the top window as a tree of its visible views: id, class, text, state. */
    private void screen()
    {
        View root = topWindow();
        if (root == null)
            return;
        out.println("window " + (topDialog() != null ? "dialog" : topActivity().getClass().getSimpleName()));
        dump(root, 1);
    }

    private void dump(View v, int depth)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        boolean plain = v instanceof ViewGroup && v.getId() == View.NO_ID && !(v instanceof AdapterView);
        if (!plain)
        {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < depth; i++)
                b.append("  ");
            b.append(idName(v)).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                b.append(" \"").append(((TextView) v).getText().toString().replace("\n", " / ")).append('"');
            if (!v.isEnabled())
                b.append(" disabled");
            if (v instanceof Checkable)
                b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            out.println(b);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), plain ? depth : depth + 1);
    }

    private String idName(View v)
    {
        try
        {
            return v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
        }
        catch (android.content.res.Resources.NotFoundException e)
        {
            return "-";
        }
    }

    /** The first visible view whose id name or text is `what`. */
    private View find(View v, String what)
    {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (idName(v).equals(what) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(what)))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** `tap`: clicks the view (or the one around it that takes clicks), or the list row it is in. */
    private void tap(String what)
    {
        View root = topWindow();
        View v = root == null ? null : find(root, what);
        if (v == null)
        {
            out.println("error: nothing to tap named " + what);
            return;
        }
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && !(v.getParent() instanceof AdapterView)
                && v.getParent() instanceof View)
            v = (View) v.getParent();
        if (!v.isEnabled())
        {
            out.println("error: " + idName(v) + " is disabled");
            return;
        }
        out.println("tap " + idName(v) + " " + v.getClass().getSimpleName());
        if (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && v.getParent() instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        else
            v.performClick();
    }

    /** `type`: the text field's text becomes `text`, as typed. */
    private void type(String id, String text)
    {
        View root = topWindow();
        View v = root == null ? null : find(root, id);
        if (!(v instanceof EditText))
        {
            out.println("error: no text field " + id);
            return;
        }
        ((EditText) v).setText(text);
        out.println("typed \"" + text + "\" into " + id);
    }

    /** `back`: the back key on the top window (a dialog, else the top activity). */
    private void back()
    {
        Dialog d = topDialog();
        if (d != null)
            d.onBackPressed();
        else if (!launched.isEmpty())
            launched.get(launched.size() - 1).get().onBackPressed();
        else
        {
            key(KeyEvent.KEYCODE_BACK);
            return;
        }
        out.println("back");
    }

    /** `screenshot <file>`: the top window drawn into a PNG. */
    private void screenshot(String file) throws java.io.IOException
    {
        View root = topWindow();
        if (root == null)
            return;
        if (topDialog() == null)
            root = root.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("screenshot " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static boolean containsSame(List<?> list, Object o)
    {
        for (Object e : list)
            if (e == o)
                return true;
        return false;
    }

    private void exception(Throwable t)
    {
        if (t instanceof InvocationTargetException && t.getCause() != null)
            t = t.getCause();
        StringBuilder where = new StringBuilder();
        for (StackTraceElement e : t.getStackTrace())
            if (!e.getClassName().startsWith(QtHost.class.getName()) && !e.getClassName().startsWith("java.")
                    && !e.getClassName().startsWith("jdk.") && !e.getClassName().startsWith("org.robolectric."))
            {
                where.append(" at ").append(e);
                break;
            }
        out.println("exception: " + t + where);
    }

    private long dueIn(ShadowAlarmManager.ScheduledAlarm a)
    {
        boolean wallClock = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
        return a.triggerAtTime - (wallClock ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime());
    }

    private String describe(ShadowAlarmManager.ScheduledAlarm a)
    {
        String what = a.operation != null ? describe(Shadows.shadowOf(a.operation).getSavedIntent()) : "listener " + a.getTag();
        return "in " + dueIn(a) + " ms -> " + what;
    }

    /** Action, component, type, data and the extras, with nested intents (such as a chooser's) spelled out. */
    static String describe(Intent i)
    {
        if (i == null)
            return "null";
        StringBuilder b = new StringBuilder();
        if (i.getAction() != null) b.append(i.getAction());
        if (i.getComponent() != null)
            b.append(' ').append(i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf('.') + 1));
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getData() != null) b.append(" data=").append(i.getData());
        Bundle extras = i.getExtras();
        if (extras != null && !extras.isEmpty())
        {
            b.append(" {");
            String sep = "";
            for (String key : new TreeSet<>(extras.keySet()))
            {
                Object v = extras.get(key);
                b.append(sep).append(key.replace("android.intent.extra.", "")).append('=')
                        .append(v instanceof Intent ? "[" + describe((Intent) v) + "]"
                                : v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                                ? String.valueOf(v) : v.getClass().getSimpleName());
                sep = ", ";
            }
            b.append('}');
        }
        return b.toString().trim();
    }

    /** The application's and the activity's alarm managers: each keeps its own alarms. */
    private List<ShadowAlarmManager> alarmManagers()
    {
        List<ShadowAlarmManager> managers = new ArrayList<>();
        for (Context c : new Context[] {app, activity})
            if (c != null)
            {
                ShadowAlarmManager m = Shadows.shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
                if (!managers.contains(m))
                    managers.add(m);
            }
        return managers;
    }

    private ConnectivityManager connectivity()
    {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Robolectric's log stream, keeping only lines the app and the SDK log: `log <tag>: <msg>`. */
    static final class AppLog extends PrintStream
    {
        private final PrintStream target;

        AppLog(PrintStream target)
        {
            super(target, true);
            this.target = target;
        }

        @Override
        public void println(String s) { line(s); }

        @Override
        public void println(Object o) { line(String.valueOf(o)); }

        private void line(String s)
        {
            if (s.startsWith("\t") || !fromApp())
                return; // stack frames of a logged throwable; framework noise
            target.println(s.length() > 2 && s.charAt(1) == '/' ? "log " + s.substring(2) : "  " + s);
        }

        /** Whether the code that called android.util.Log is the app's or the SDK's. */
        private static boolean fromApp()
        {
            String caller = StackWalker.getInstance().walk(frames -> {
                boolean inLog = false;
                for (StackWalker.StackFrame f : (Iterable<StackWalker.StackFrame>) frames::iterator)
                {
                    if (f.getClassName().equals("android.util.Log"))
                        inLog = true;
                    else if (inLog)
                        return f.getClassName();
                }
                return "";
            });
            return caller.startsWith(APP + ".") || caller.startsWith("com.fyber.") || caller.startsWith("com.gsoftteam.")
                || caller.startsWith("com.google.") || caller.startsWith("com.unity3d.")
                || caller.startsWith("com.adcolony.")
                || caller.startsWith("com.chartboost.") || caller.startsWith("com.hyprmx.") || caller.startsWith("com.inmobi.") || caller.startsWith("com.ironsource.")
                || caller.startsWith("com.amazon.") || caller.startsWith("com.applovin.")
                || caller.startsWith("com.facebook.ads.") || caller.startsWith("com.my.target.") || caller.startsWith("com.ogury.")
                || caller.startsWith("com.bytedance.sdk.") || caller.startsWith("com.tapjoy.")
                || caller.startsWith("com.vungle.") || caller.startsWith("com.mbridge.") || caller.startsWith("net.pubnative.");
        }
    }
}
