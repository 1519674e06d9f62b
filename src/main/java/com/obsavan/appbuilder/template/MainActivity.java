/*
 * Hosts a single configurable web page in a full-screen WebView, reading its settings from a
 * bundled JSON asset before any view is built. onCreate stacks four layers in one FrameLayout: the
 * WebView, a thin progress bar, a splash panel and a load-error panel. Page events from the
 * clients then drive the shared flags: progress or finish hides the splash once, after a minimum
 * time, and main-frame or certificate errors raise the error panel. Every change of which panel is
 * showing ends in applySystemBars, which recolours the status and navigation bars to match.
 */
package com.obsavan.appbuilder.template;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colour used for the system bars, the task description and the error panel, so the bars blend
     * with the navy panels.
     */
    private static final int BRAND_NAVY = 0xFF080C20;
    /**
     * Shortest time the splash stays up, counted from splashShownAt even when the page finishes
     * sooner.
     */
    private static final long MIN_SPLASH_DURATION_MS = 3000;

    private WebView webView;
    private ProgressBar progressBar;
    private View splash;
    private View loadErrorView;
    private OnBackInvokedCallback backInvokedCallback;

    private String startUrl;
    private String failedUrl;
    /**
     * Only the exact value "web_history" lets back navigate WebView history; any other string
     * makes back finish the activity.
     */
    private String backButtonBehavior = "web_history";
    private String appName;
    /**
     * One-shot latch for hideSplash, so repeated progress and finish callbacks schedule the fade
     * only once.
     */
    private boolean firstPageLoaded;
    /**
     * Mirrors the error panel's visibility; applySystemBars and onPageFinished read it to keep
     * brand bars and to avoid hiding the splash over an error.
     */
    private boolean loadErrorVisible;

    private boolean allowExternalLinks;
    private boolean pullToRefresh;
    private boolean showLoading;
    private boolean enableDownloads;
    private boolean immersiveFullscreen;
    private boolean keepScreenAwake;
    private boolean allowZoom;
    private boolean customSplash;
    private boolean hasCustomIcon;

    private long splashShownAt;
    /**
     * Y of the last ACTION_DOWN on the WebView, compared on ACTION_UP by the pull-to-refresh
     * listener.
     */
    private float touchStartY;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config must be read first, because every flag below, the bar colour and the splash style
        // depend on it.
        readConfig();
        updateTaskIdentity();
        if (keepScreenAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Sets the bar colour before the views exist; applySystemBars later recomputes it from
        // what is actually visible.
        int systemBarColor = immersiveFullscreen ? Color.TRANSPARENT : customSplash ? Color.WHITE : BRAND_NAVY;
        getWindow().setStatusBarColor(systemBarColor);
        getWindow().setNavigationBarColor(systemBarColor);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(allowZoom);
        settings.setBuiltInZoomControls(allowZoom);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new SafeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The bar shows only while showLoading is on and loading is below 100, so it is
                // removed as soon as the page reports completion.
                progressBar.setVisibility(showLoading && progress < 100 ? View.VISIBLE : View.GONE);
                // Reaching 100 also ends the splash, alongside onPageFinished; the firstPageLoaded
                // latch keeps this from running twice.
                if (progress >= 100) hideSplash();
            }
        });
        // Without a listener, download links in the page get no handling from this activity.
        if (enableDownloads) webView.setDownloadListener(new SafeDownloadListener(this));
        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF6750a4));
        root.addView(progressBar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP));
        progressBar.setVisibility(View.GONE);

        splash = makeSplash();
        // Children added later draw on top, so the error panel added next covers the splash
        // whenever both are visible.
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadErrorView = makeLoadErrorView();
        root.addView(loadErrorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadErrorView.setVisibility(View.GONE);
        // The splash timer starts here, just before the content is set, and hideSplash measures
        // its minimum duration from this moment.
        splashShownAt = SystemClock.elapsedRealtime();
        setContentView(root);
        applySystemBars();
        installPullToRefresh();
        // restoreState returns null when the bundle holds no WebView state, in which case the
        // configured start URL is loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) webView.loadUrl(startUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, back events reach handleBackPress through this callback; older
            // versions reach it through onBackPressed.
            backInvokedCallback = () -> handleBackPress();
            NewerPlatformApis.activityDispatcher(this).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }
    }

    /**
     * Labels the recents entry with the app name, icon and navy colour, picking one of three
     * constructions by API level.
     */
    private void updateTaskIdentity() {
        int icon = getApplicationInfo().icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setTaskDescription(NewerPlatformApis.newTaskDescriptionBuilder()
                .setLabel(appName)
                .setIcon(icon)
                .setPrimaryColor(BRAND_NAVY)
                .build());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTaskDescription(NewerPlatformApis.newTaskDescription(appName, icon, BRAND_NAVY));
            return;
        }
        // Below API 28 the task description takes a bitmap, so the launcher icon is drawn into a
        // 96 dp square ARGB bitmap first.
        Drawable drawable = getDrawable(icon);
        int size = dp(96);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        @SuppressWarnings("deprecation")
        ActivityManager.TaskDescription legacyTaskDescription =
            new ActivityManager.TaskDescription(appName, bitmap, BRAND_NAVY);
        setTaskDescription(legacyTaskDescription);
    }

    /**
     * Parses the JSON asset into the fields. Every option defaults to false and the back mode to
     * "web_history" when the "options" object or a key is missing.
     */
    private void readConfig() {
        try (java.io.InputStream input = getAssets().open("app-config.json")) {
            // Sizes the buffer from available() and does a single read, then builds the string
            // from exactly the bytes that were read.
            byte[] bytes = new byte[input.available()];
            int read = input.read(bytes);
            JSONObject json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
            startUrl = json.getString("start_url");
            appName = getString(R.string.app_name);
            customSplash = "custom".equals(json.optString("splash_mode", "default"));
            hasCustomIcon = json.optBoolean("has_custom_icon", false);
            JSONObject options = json.optJSONObject("options");
            // Each flag needs both a present "options" object and a true value; an absent object
            // leaves every flag false.
            allowExternalLinks = options != null && options.optBoolean("allow_external_links", false);
            pullToRefresh = options != null && options.optBoolean("pull_to_refresh", false);
            showLoading = options != null && options.optBoolean("show_loading_indicator", false);
            enableDownloads = options != null && options.optBoolean("enable_downloads", false);
            immersiveFullscreen = options != null && options.optBoolean("immersive_fullscreen", false);
            keepScreenAwake = options != null && options.optBoolean("keep_screen_awake", false);
            allowZoom = options != null && options.optBoolean("allow_zoom", false);
            backButtonBehavior = options != null ? options.optString("back_button_behavior", "web_history") : "web_history";
        } catch (Exception ignored) {
            startUrl = "https://example.org";
            appName = getString(R.string.app_name);
        }
    }

    /**
     * Applies either immersive mode or coloured bars. In coloured mode, navy bars with light icons
     * show while the default splash or the error panel is up, and white bars with dark icons show
     * otherwise.
     */
    private void applySystemBars() {
        View decorView = getWindow().getDecorView();
        if (immersiveFullscreen) {
            // API 30 and above use WindowInsetsController; older versions use the deprecated
            // system UI visibility flags for the same sticky immersive effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            return;
        }
        // Because && binds tighter than ||, this reads as (default splash visible) OR (error
        // flagged and error panel visible). A custom splash is white, so it keeps white bars.
        boolean showBrandBars = splash != null && splash.getVisibility() == View.VISIBLE && !customSplash
            || (loadErrorVisible && loadErrorView != null && loadErrorView.getVisibility() == View.VISIBLE);
        int backgroundColor = showBrandBars ? BRAND_NAVY : Color.WHITE;
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int flags = 0;
            // The light-bar flags ask for dark icons, which are needed on white bars. With navy
            // bars the flags are cleared so the icons stay light.
            if (!showBrandBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(flags);
            return;
        }
        getWindow().setDecorFitsSystemWindows(true);
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask limits the change to the two light-appearance bits; appearance 0 clears
            // them for navy bars, and the full mask sets them for white bars.
            int appearance = showBrandBars ? 0 : mask;
            controller.setSystemBarsAppearance(appearance, mask);
            controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bars whenever focus returns, since dialogs or other windows can change
        // immersive or bar state.
        if (hasFocus) applySystemBars();
    }

    /**
     * Builds the splash panel. Custom mode shows the packaged splash_image drawable centred on
     * white, and default mode shows a navy gradient with the launcher icon, app name, an accent
     * bar and a bottom credit footer.
     */
    private View makeSplash() {
        FrameLayout panel = new FrameLayout(this);
        if (customSplash) {
            panel.setBackgroundColor(Color.WHITE);
            ImageView image = new ImageView(this);
            int resource = getResources().getIdentifier("splash_image", "drawable", getPackageName());
            image.setImageResource(resource);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            panel.addView(image, new FrameLayout.LayoutParams(dp(220), dp(220), Gravity.CENTER));
            return panel;
        }
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{BRAND_NAVY, 0xFF0f1434});
        panel.setBackground(background);

        LinearLayout stack = new LinearLayout(this);
        stack.setGravity(Gravity.CENTER);
        stack.setOrientation(LinearLayout.VERTICAL);
        panel.addView(stack, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getDrawable(getApplicationInfo().icon));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stack.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView title = new TextView(this);
        title.setText(appName != null ? appName : getString(R.string.app_name));
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        stack.addView(title, titleParams);

        View divider = new View(this);
        GradientDrawable accent = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF7c3aed, 0xFFc026d3});
        accent.setCornerRadius(dp(2));
        divider.setBackground(accent);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(36), dp(3));
        dividerParams.topMargin = dp(16);
        stack.addView(divider, dividerParams);

        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setOrientation(LinearLayout.VERTICAL);
        TextView poweredBy = new TextView(this);
        poweredBy.setText("POWERED BY ACME STUDIO");
        poweredBy.setTextColor(0xFFB9A4FF);
        poweredBy.setTextSize(10);
        poweredBy.setLetterSpacing(0.16f);
        poweredBy.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A boolean resource decides whether the small credit line appears above the brand row.
        if (!getResources().getBoolean(R.bool.remove_obsavan_credit)) footer.addView(poweredBy, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout brandRow = new LinearLayout(this);
        brandRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Drops the top gap when the credit line is hidden, so the brand row does not sit below
        // empty space.
        brandParams.topMargin = getResources().getBoolean(R.bool.remove_obsavan_credit) ? 0 : dp(5);
        footer.addView(brandRow, brandParams);
        FrameLayout icon = new FrameLayout(this);
        GradientDrawable iconBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF7c3aed, 0xFFC026D3});
        iconBackground.setCornerRadius(dp(6));
        icon.setBackground(iconBackground);
        TextView initial = new TextView(this);
        initial.setText("A");
        initial.setTextColor(Color.WHITE);
        initial.setTextSize(13);
        initial.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        initial.setGravity(Gravity.CENTER);
        icon.addView(initial, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        brandRow.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView product = new TextView(this);
        product.setText("AppBuilder");
        product.setTextColor(Color.WHITE);
        product.setTextSize(17);
        product.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        productParams.leftMargin = dp(10);
        brandRow.addView(product, productParams);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        footerParams.bottomMargin = dp(20);
        panel.addView(footer, footerParams);
        return panel;
    }


    /**
     * Builds the full-screen error panel, with its retry button wired to retryFailedPage. The
     * ScrollView with fillViewport keeps the content centred on tall screens while still letting
     * it scroll on short ones.
     */
    private View makeLoadErrorView() {
        FrameLayout panel = new FrameLayout(this);
        panel.setBackgroundColor(BRAND_NAVY);

        LinearLayout content = new LinearLayout(this);
        content.setGravity(Gravity.CENTER);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(32), dp(32), dp(32), dp(32));
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        panel.addView(scroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        FrameLayout iconBadge = new FrameLayout(this);
        GradientDrawable iconBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF7c3aed, 0xFFc026d3});
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBadge.setBackground(iconBackground);
        TextView icon = new TextView(this);
        icon.setText("!");
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(34);
        icon.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        icon.setGravity(Gravity.CENTER);
        iconBadge.addView(icon, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        content.addView(iconBadge, new LinearLayout.LayoutParams(dp(76), dp(76)));

        TextView title = new TextView(this);
        title.setText("We can’t connect right now");
        title.setTextColor(Color.WHITE);
        title.setTextSize(23);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = dp(24);
        content.addView(title, titleParams);

        TextView message = new TextView(this);
        // A null or blank app name falls back to generic wording, and a real name is trimmed
        // before it is quoted in the message.
        String displayName = appName == null || appName.trim().isEmpty() ? "this app" : appName.trim();
        message.setText("“" + displayName + "” couldn’t reach its website. Check your internet connection, then try again.");
        message.setTextColor(0xFFD0D4E4);
        message.setTextSize(16);
        message.setLineSpacing(dp(4), 1f);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        messageParams.topMargin = dp(12);
        messageParams.bottomMargin = dp(24);
        content.addView(message, messageParams);

        Button retry = new Button(this);
        retry.setText("Try again");
        retry.setTextColor(Color.WHITE);
        retry.setTextSize(16);
        retry.setAllCaps(false);
        GradientDrawable retryBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF7c3aed, 0xFFa832e1});
        retryBackground.setCornerRadius(dp(12));
        retry.setBackground(retryBackground);
        retry.setMinHeight(dp(52));
        retry.setPadding(dp(28), 0, dp(28), 0);
        retry.setOnClickListener(view -> retryFailedPage());
        content.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(52)));

        TextView hint = new TextView(this);
        hint.setText("The website may also be temporarily unavailable.");
        hint.setTextColor(0xFF9DA5BE);
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hintParams.topMargin = dp(20);
        content.addView(hint, hintParams);
        return panel;
    }

    /**
     * An empty or null URL falls back to startUrl, so retry always has something to load.
     */
    private void showLoadError(String url) {
        failedUrl = url == null || url.isEmpty() ? startUrl : url;
        loadErrorVisible = true;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (loadErrorView != null) loadErrorView.setVisibility(View.VISIBLE);
        applySystemBars();
        // Calling hideSplash here sets the one-shot latch, so a later onPageFinished cannot fade
        // the splash again; the error panel already sits above the splash.
        hideSplash();
    }

    /**
     * Clears the error state and bar colours before loading, then stops any in-flight load so the
     * retry is not raced by the failed request.
     */
    private void retryFailedPage() {
        String url = failedUrl == null || failedUrl.isEmpty() ? startUrl : failedUrl;
        loadErrorVisible = false;
        if (loadErrorView != null) loadErrorView.setVisibility(View.GONE);
        applySystemBars();
        webView.stopLoading();
        webView.loadUrl(url);
    }

    /**
     * The fade waits for what remains of the minimum time. Finishing at 1200 ms gives 3000 − 1200
     * = 1800 ms; finishing at 4500 ms gives max(0, −1500) = 0.
     */
    private void hideSplash() {
        if (firstPageLoaded || splash == null) return;
        firstPageLoaded = true;
        long elapsed = SystemClock.elapsedRealtime() - splashShownAt;
        long delay = Math.max(0, MIN_SPLASH_DURATION_MS - elapsed);
        splash.postDelayed(() -> {
            // Rechecks visibility when the delayed task runs, because the splash may already be
            // gone by then.
            if (splash == null || splash.getVisibility() != View.VISIBLE) return;
            splash.animate().alpha(0f).setDuration(140).withEndAction(() -> {
                splash.setVisibility(View.GONE);
                // Bars are recomputed after the splash is gone, which turns navy splash bars into
                // white page bars.
                applySystemBars();
            }).start();
        }, delay);
    }


    /**
     * A downward drag longer than 96 dp that ends while the page is scrolled to the top reloads
     * it. At density 2 that means a drag of more than 192 px.
     */
    private void installPullToRefresh() {
        webView.setOnTouchListener((view, event) -> {
            if (!pullToRefresh) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) touchStartY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP && event.getY() - touchStartY > dp(96) && webView.getScrollY() <= 0) webView.reload();
            // Returning false always lets the WebView handle the touch itself, so scrolling and
            // taps still work.
            return false;
        });
    }

    /**
     * Compares the scheme and host case-insensitively, plus the effective port, against startUrl.
     * A malformed URI or a start URL with no scheme or host counts as a different origin.
     */
    private boolean isSameOrigin(String candidate) {
        try {
            URI primary = URI.create(startUrl);
            URI target = URI.create(candidate);
            return primary.getScheme() != null
                && primary.getScheme().equalsIgnoreCase(target.getScheme())
                && primary.getHost() != null
                && primary.getHost().equalsIgnoreCase(target.getHost())
                && effectivePort(primary) == effectivePort(target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fills in the default port when none is given: an https start URL without a port matches an
     * https target that states 443. Any scheme other than https defaults to 80.
     */
    private int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Saves the WebView history into the bundle that onCreate passes to restoreState after
     * recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { webView.saveState(outState); super.onSaveInstanceState(outState); }

    private void handleBackPress() {
        // Going back in history also dismisses the error panel, so the earlier page is not hidden
        // behind it.
        if ("web_history".equals(backButtonBehavior) && webView != null && webView.canGoBack()) {
            loadErrorVisible = false;
            if (loadErrorView != null) loadErrorView.setVisibility(View.GONE);
            applySystemBars();
            webView.goBack();
            return;
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { handleBackPress(); }
    @Override protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            NewerPlatformApis.activityDispatcher(this).unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        super.onDestroy();
    }
    /**
     * Converts dp to pixels, rounding to nearest: dp(3) at density 2.75 is round(8.25) = 8.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Keeps navigation on the start URL's origin, opens other links in another app when allowed,
     * and turns main-frame failures into the error panel.
     */
    private final class SafeWebViewClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return handleNavigation(url); }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleNavigation(request.getUrl().toString());
        }

        private boolean handleNavigation(String url) {
            // False lets the WebView load the URL itself; every other path returns true, so it
            // never loads off-origin pages.
            if (isSameOrigin(url)) return false;
            // Only http and https links go to an outside app, and only when allow_external_links
            // is on. A missing handler is swallowed, and other schemes are simply blocked.
            if (allowExternalLinks && (url.startsWith("https://") || url.startsWith("http://"))) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
            }
            return true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Skips hiding while the error panel is up; showLoadError has already set the splash
            // latch in that case.
            if (!loadErrorVisible) hideSplash();
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
            // Only main-frame failures show the panel; failing sub-resources such as images or
            // scripts are ignored.
            if (request.isForMainFrame()) showLoadError(request.getUrl().toString());
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
            // Certificate errors are always refused. The panel appears only when the failing URL
            // is the page currently shown in the WebView.
            handler.cancel();
            if (error != null && error.getUrl().equals(view.getUrl())) showLoadError(error.getUrl());
        }
    }

    /**
     * Static nested class that holds only a Context, so it keeps no reference to the activity's
     * fields.
     */
    private static final class SafeDownloadListener implements DownloadListener {
        private final android.content.Context context;
        SafeDownloadListener(android.content.Context context) { this.context = context; }
        @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Ignores null and non-http(s) URLs, such as data or blob URLs, which DownloadManager
            // cannot fetch.
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Titles the download with the URL's last path segment, or "Download" when the
                // path has none.
                request.setTitle(Uri.parse(url).getLastPathSegment() != null ? Uri.parse(url).getLastPathSegment() : "Download");
                // Keeps a notification up while the download runs and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) request.setAllowedOverMetered(true);
                ((DownloadManager) context.getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                Toast.makeText(context, "Could not start download", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
