// Stand-in shared by the ad networks' SDK stand-ins: which instances fill (the host's `fill <id> on|off`), the
// full-screen ad on screen until the host's `close`, and what the host's `click` clicks (that ad, else the banner
// on screen). Not part of any SDK; the host (stubs/host) drives it.
package org.qtproject.qt5.android.host;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class StandInAds {

    private static final String NOFILL = "standin.nofill.";
    private static final List<WeakReference<View>> banners = new ArrayList<>();
    private static String showing;
    private static Runnable showingClick;
    private static Runnable showingClose;

    private StandInAds() {
    }

    /** False when the id (placement, instance or ad unit) contains "nofill" or the host turned it (or all) off. */
    public static boolean fills(String id) {
        return id != null && !id.contains("nofill")
                && !Boolean.parseBoolean(System.getProperty(NOFILL + id, System.getProperty(NOFILL + "all", "false")));
    }

    /** Whether {@code id} fills from now on; {@code all} sets every id and forgets what was set for each. */
    public static void setFill(String id, boolean on) {
        if (id.equals("all")) {
            System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(NOFILL)).forEach(System::clearProperty);
        }
        System.setProperty(NOFILL + id, String.valueOf(!on));
    }

    /** A full-screen ad is on screen until {@link #close()}; {@code click} and {@code close} raise the SDK's callbacks. */
    public static synchronized void showFullscreen(String what, Runnable click, Runnable close) {
        showing = what;
        showingClick = click;
        showingClose = close;
    }

    /** A banner view: {@link #click()} clicks the newest one on screen when no full-screen ad shows. */
    public static synchronized void banner(View view) {
        banners.add(new WeakReference<>(view));
    }

    /** Clicks the full-screen ad showing, else the newest banner on screen; what was clicked, or null. */
    public static String click() {
        Runnable click;
        String what;
        synchronized (StandInAds.class) {
            click = showingClick;
            what = showing;
        }
        if (click != null) {
            click.run();
            return what;
        }
        View banner = null;
        synchronized (StandInAds.class) {
            for (int i = banners.size() - 1; i >= 0 && banner == null; i--) {
                View view = banners.get(i).get();
                if (view == null) {
                    banners.remove(i);
                } else if (view.isShown()) {
                    banner = view;
                }
            }
        }
        if (banner == null) {
            return null;
        }
        banner.performClick();
        return "banner " + banner.getContentDescription();
    }

    /** Closes the full-screen ad showing; what was closed, or null. */
    public static String close() {
        Runnable close;
        String what;
        synchronized (StandInAds.class) {
            close = showingClose;
            what = showing;
            showing = null;
            showingClick = null;
            showingClose = null;
        }
        if (close == null) {
            return null;
        }
        close.run();
        return what;
    }
}
