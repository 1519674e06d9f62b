/*
 * Drives MainActivity under Robolectric and checks what it visibly does: the address it loads and
 * its WebView settings, the splash, progress and error layers, link routing, downloads, back
 * handling, pull-to-reload, bar colours, window options, the recents entry and restoring after
 * recreation. Each test launches through start, which can first package a custom app-config.json
 * into a zip added as an asset path. It then reaches views by fixed layer index and fires the
 * WebView's clients and listeners through Robolectric shadows. Timed behaviour advances by idling
 * the main looper instead of waiting.
 */
package com.obsavan.appbuilder.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opaque colour the bars and recents entry are expected to carry while the splash is up.
     */
    private static final int NAVY = 0xFF080C20;

    /**
     * The rule gives each test a fresh directory. newFile fails if the name already exists, so
     * start can package a config only once per test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Starts MainActivity on the given app-config.json, or on the bundled one when null. */
    private ActivityController<MainActivity> start(String config) throws Exception {
        // With null no zip is built, and the app-config.json bundled with the test assets is read.
        if (config != null) {
            File zip = folder.newFile("config.zip");
            // The entry path follows an APK's layout, so the asset manager finds it as
            // app-config.json. Try-with-resources closes the stream and finishes the zip before
            // its path is registered.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("assets/app-config.json"));
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
            // Results are checked right after setup, so the asset must already be visible before
            // buildActivity runs.
            RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
        }
        // setup runs create, start, post-create, resume and visible, so the view tree and WebView
        // clients exist once the controller is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * For tests that never need the controller, for example to recreate.
     */
    private MainActivity launch(String config) throws Exception {
        return start(config).get();
    }

    /**
     * Builds a full config with a fixed start address and the given fragment inside "options". For
     * example, an empty string gives an empty options object, and "\"allow_zoom\": true" gives a
     * single option.
     */
    private static String options(String options) {
        return "{\"start_url\": \"https://example.com/home\", \"options\": {" + options + "}}";
    }

    /** The layers that onCreate stacks: 0 WebView, 1 progress bar, 2 splash, 3 error panel. */
    private static View layer(MainActivity activity, int index) {
        // The first child of the content frame is the container that holds the stacked layers.
        // Every test depends on these indices, so changing the order in which layers are added
        // breaks them all.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) layer(activity, 0);
    }

    private static WebViewClient client(MainActivity activity) {
        // The shadow keeps the client passed to setWebViewClient, so tests can call its callbacks
        // directly as the WebView would.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** The view and everything inside it, in drawing order. */
    private static List<View> views(View view) {
        // Pre-order walk: the view itself comes first, then each child's subtree in child order.
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews, so their labels are collected as well.
        for (View each : views(view)) if (each instanceof TextView) texts.add(((TextView) each).getText().toString());
        return texts;
    }

    private static void click(View view, String text) {
        // Every matching button is clicked, not just the first. If no label matches, nothing
        // happens, and the failure surfaces only in later assertions.
        for (View each : views(view)) if (each instanceof Button && text.equals(((Button) each).getText().toString())) each.performClick();
    }

    private static void progress(MainActivity activity, int percent) {
        // Calls the chrome client's onProgressChanged directly in place of a real page load
        // reporting progress.
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), percent);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the address and the main-frame flag vary, because those two are what the error
        // tests tell apart. Every other member returns a fixed value.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Only cancel is overridden, so cancelled stays false unless the client refuses the
     * certificate.
     */
    private static final class RecordingHandler extends SslErrorHandler {
        boolean cancelled;
        @Override public void cancel() { cancelled = true; }
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within the span and advances the clock, so delayed
        // posts such as the splash fade run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void pressBack(MainActivity activity) {
        // Sends a full key press, down then up, the way a hardware back key arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean lightBars(MainActivity activity) {
        // True when the light-status-bar bit is set, meaning dark icons drawn on a light bar.
        int appearance = activity.getWindow().getInsetsController().getSystemBarsAppearance();
        return (appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    @Test public void launchLoadsStartUrlFromBundledConfig() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // The bundled config's address is loaded. JavaScript and DOM storage are on, while file
        // and content access are off.
        assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertFalse(webView.getSettings().getAllowContentAccess());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test public void brokenConfigFallsBackToExampleOrg() throws Exception {
        // Input that cannot be parsed as JSON.
        MainActivity activity = launch("{ not json");
        // A broken config still yields a default address, and no download listener is installed.
        assertEquals("https://example.org", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(shadowOf(webView(activity)).getDownloadListener());
    }

    @Test public void defaultSplashShowsNameAndCreditThenFadesNoSoonerThanThreeSeconds() throws Exception {
        MainActivity activity = launch(null);
        View splash = layer(activity, 2);
        List<String> texts = texts(splash);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
        assertTrue(texts.contains("POWERED BY ACME STUDIO"));
        progress(activity, 100);
        // After load completes at 100, the splash is still showing at 2500 ms of looper time. One
        // more idle to 3500 ms finds it gone, so the fade lands within that window.
        idle(2500);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(1000);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test public void customSplashShowsSplashImageOnWhite() throws Exception {
        MainActivity activity = launch("{\"start_url\": \"https://example.com\", \"splash_mode\": \"custom\"}");
        ViewGroup splash = (ViewGroup) layer(activity, 2);
        assertEquals(Color.WHITE, ((ColorDrawable) splash.getBackground()).getColor());
        ImageView image = (ImageView) splash.getChildAt(0);
        // Checks that the image drawable was built from the splash_image resource.
        assertEquals(R.drawable.splash_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test public void progressBarShowsBelowHundredAndHidesAtHundred() throws Exception {
        MainActivity activity = launch(null);
        ProgressBar bar = (ProgressBar) layer(activity, 1);
        // At 40 the bar is visible and holds 40. Reporting 100 hides it.
        progress(activity, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        progress(activity, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void mainFrameErrorRaisesPanelAndTryAgainReloadsFailedAddress() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        ViewGroup panel = (ViewGroup) layer(activity, 3);
        // A failed image load is not for the main frame, so the panel stays hidden. Only the
        // main-frame failure that follows raises it, and the panel text includes the app name.
        client(activity).onReceivedError(webView, request("https://example.com/img.png", false), null);
        assertEquals(View.GONE, panel.getVisibility());
        client(activity).onReceivedError(webView, request("https://example.com/news", true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(String.join(" ", texts(panel)).contains(activity.getString(R.string.app_name)));
        // Try again hides the panel and reloads the address that failed, not the start address.
        click(panel, "Try again");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void certificateErrorIsRefusedAndRaisesPanelOnlyForShownPage() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        RecordingHandler other = new RecordingHandler();
        // A certificate error for an address other than the shown page is still cancelled but
        // leaves the panel hidden. The same error for the shown page is cancelled and raises the
        // panel.
        client(activity).onReceivedSslError(webView, other, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://cdn.example.net/a.js"));
        assertTrue(other.cancelled);
        assertEquals(View.GONE, layer(activity, 3).getVisibility());
        RecordingHandler shown = new RecordingHandler();
        client(activity).onReceivedSslError(webView, shown, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://example.com"));
        assertTrue(shown.cancelled);
        assertEquals(View.VISIBLE, layer(activity, 3).getVisibility());
    }

    @Test public void linksStayOnOriginOpenOutsideOrAreBlocked() throws Exception {
        MainActivity activity = launch(null);
        WebViewClient client = client(activity);
        // A same-origin link returns false and stays in the WebView. Another host returns true and
        // opens through an ACTION_VIEW intent. An intent-scheme link also returns true but starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://example.com/about"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://other.org/page"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.org/page", intent.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "intent://scan#Intent;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void sameOriginComparesSchemeHostCaseAndEffectivePort() throws Exception {
        MainActivity activity = launch(options(""));
        WebViewClient client = client(activity);
        // Scheme and host match case-insensitively, and an explicit 443 equals the https default.
        // A different port, plain http or an address with a space is overridden. Under this config
        // none of the overridden loads starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "HTTPS://EXAMPLE.COM/x"));
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://example.com:443/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.com:8443/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://example.com/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.com/a b"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void downloadGoesToDownloadManagerWithToast() throws Exception {
        MainActivity activity = launch(null);
        // The request title comes from the last path segment of the address, here report.pdf.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "", "", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadWithoutPathIsTitledDownloadAndNonHttpIsIgnored() throws Exception {
        MainActivity activity = launch(null);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // A blob address is ignored, with no request and no toast. An https address with no path
        // segment gets the title "Download".
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("blob:https://example.com/1", "", "", "", 1);
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://example.com", "", "", "", 1);
        assertEquals("Download", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
    }

    @Test public void backGoesBackInHistoryClosingErrorPanelThenCloses() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // The error panel is raised first so the test can show that going back also hides it.
        client(activity).onReceivedError(webView, request("https://example.com/b", true), null);
        shadowOf(webView).setCanGoBack(true);
        // With history, one back press calls goBack once, hides the panel and keeps the activity
        // open. Without history, the next press finishes it.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(View.GONE, layer(activity, 3).getVisibility());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test public void backWithOtherBehaviourClosesDespiteHistory() throws Exception {
        // With close_app, back finishes the activity and never calls goBack, even when history
        // exists.
        MainActivity activity = launch(options("\"back_button_behavior\": \"close_app\""));
        shadowOf(webView(activity)).setCanGoBack(true);
        pressBack(activity);
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void pullDownMoreThan96dpAtTopReloads() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // The 96 dp threshold is converted to pixels by density. A pull one pixel short of it does
        // not reload, and a pull one pixel past it reloads once.
        float pull = 96 * activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + pull - 1, 0));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + pull + 1, 0));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test public void barsAreNavyOverSplashAndWhiteOverPage() throws Exception {
        MainActivity activity = launch(null);
        // While the splash shows, the bars are navy and the light-icon bit is clear. After load
        // and 3500 ms of looper time they are white with dark icons.
        assertEquals(NAVY, activity.getWindow().getStatusBarColor());
        assertFalse(lightBars(activity));
        progress(activity, 100);
        idle(3500);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        assertTrue(lightBars(activity));
        // The bar colour is forced back to navy; a window focus change then restores white.
        activity.getWindow().setStatusBarColor(NAVY);
        activity.onWindowFocusChanged(true);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // By default, keep-screen-on is clear and zoom is off.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(webView(activity).getSettings().supportZoom());
    }

    @Test public void windowOptionsKeepScreenOnZoomAndHideBars() throws Exception {
        MainActivity activity = launch(options("\"keep_screen_awake\": true, \"allow_zoom\": true, \"immersive_fullscreen\": true"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(webView(activity).getSettings().supportZoom());
        assertTrue(webView(activity).getSettings().getBuiltInZoomControls());
        // Immersive mode removes both status and navigation bars from the requested visible types.
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, visible & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test public void recentsEntryCarriesNameIconAndNavy() throws Exception {
        MainActivity activity = launch(null);
        // Read through reflection from the activity's private field, because the set task
        // description has no public getter.
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals(activity.getString(R.string.app_name), description.getLabel());
        assertEquals(activity.getApplicationInfo().icon, description.getIconResource());
        // The recents entry shows the app name, the application icon resource and navy.
        assertEquals(NAVY, description.getPrimaryColor());
    }

    @Test public void recreationRestoresHistoryInsteadOfStartUrl() throws Exception {
        // The controller is kept so the test can call recreate. pushEntryToHistory gives the
        // WebView an entry deeper than the start address.
        ActivityController<MainActivity> controller = start(null);
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/deep");
        controller.recreate();
        WebView restored = webView(controller.get());
        // After recreation the new WebView shows and last loaded the deep entry rather than the
        // start address.
        assertEquals("https://example.com/deep", restored.getUrl());
        assertEquals("https://example.com/deep", shadowOf(restored).getLastLoadedUrl());
    }
}
