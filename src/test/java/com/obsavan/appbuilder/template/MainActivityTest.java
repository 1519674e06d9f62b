package com.obsavan.appbuilder.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Launches MainActivity on the given app-config.json, or on the bundled one when null. */
    private MainActivity launch(String config) throws Exception {
        if (config != null) {
            File zip = folder.newFile("config.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("assets/app-config.json"));
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
            RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    @Test public void launchLoadsStartUrlFromBundledConfig() throws Exception {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertFalse(webView.getSettings().getAllowContentAccess());
    }
}
