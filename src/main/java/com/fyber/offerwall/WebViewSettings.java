package com.fyber.offerwall;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * Helper class for setting up WebViews.
 */
public final class WebViewSettings {

    /**
     * Method to setup the {@link WebSettings} object for a {@link WebView}.
     *
     * @param webView The {@link WebView} object to setup.
     */
    public static void setupWebView(final WebView webView) {
        final WebSettings webSettings = webView.getSettings();
        final Context context = webView.getContext();

        // enabling DOM storage and default caching
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // enabling persistent-storage
        final File databasePath = context.getDatabasePath("webviewCache");
        // The directory is created ahead of time so the database path below points to an existing
        // location.
        if (!databasePath.exists()) {
            databasePath.mkdirs();
        }
        webSettings.setDatabaseEnabled(true);
        // The database path is only set below API 19; newer WebViews manage it themselves.
        if (SdkVersionChecker.isBelow(19)) {
            webSettings.setDatabasePath(databasePath.getPath());
        }
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Method to enable plugins for the {@link WebSettings} object of a {@link WebView}
     * on older API levels.
     *
     * @param webSettings The {@link WebSettings} object to enable the plugins.
     */
    public static void enablePlugins(final WebSettings webSettings) {
        // Plugin state is only set below API 20.
        if (SdkVersionChecker.isBelow(20)) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
    }

    /**
     * Enables third party cookies for the {@link WebView} object (API level 21+).
     *
     * @param webView The {@link WebView} object to enable them for.
     */
    public static void enableThirdPartyCookies(final WebView webView) {
        if (SdkVersionChecker.isAtLeast(21)) {
            // Below API 21 nothing is done.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }
}
