/*
 * Tests the inherited handlers of the bridge, each with a fresh TestSite server and MainActivity.
 * These cover the tile extract download with its list, rename and remove, the connectivity checks,
 * the font download behind a confirmation dialog, the screen-on toggle and the version code.
 * Downloads run off the test thread, so the tests wait with PageHost.waitFor on finish flags,
 * files or dialog state before asserting.
 */
package de.dorvolix.dominik.metagermaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.PageHost;

/** Job 9: the older handlers of the "android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private TestSite site;
    private MainActivity main;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        main = AppStart.startMain(new Intent()).get();
        bridge = (WebAppInterface) shadowOf(main.<WebView>findViewById(R.id.webview)).getJavascriptInterface("android");
    }

    @After
    public void tearDown() {
        site.server.stop();
    }

    @Test
    public void downloadsAnExtractThenListsRenamesAndRemovesIt() throws Exception {
        // For these bounds the expected size must equal the length of the single tile that
        // TestSite puts under tile-extractor.
        long tileSize = new File(site.root, "tile-extractor/tiles/14/8558/5556.png").length();
        assertEquals(tileSize, bridge.getExpectedDownloadSize(8.0, 49.9, 8.1, 50.1));
        assertTrue(bridge.downloadTilesInLonLatBounds(8.0, 49.9, 8.1, 50.1, "home"));
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        JSONObject extract = new JSONArray(bridge.getExtractList()).getJSONObject(0);
        assertEquals("home", extract.getString("name"));
        assertEquals(tileSize, extract.getLong("fileSize"));
        JSONObject box = extract.getJSONObject("boundingBox");
        // Both stored latitudes must lie within 0.01 of 50.0, not at the requested 49.9 and 50.1.
        for (String lat : new String[]{"minLat", "maxLat"}) {
            assertTrue(box.getDouble(lat) >= 49.99 && box.getDouble(lat) <= 50.01);
        }
        assertTrue(bridge.renameExtract("home", "work"));
        // Renaming an unknown extract fails, and the next check shows the earlier rename is still
        // in place.
        assertFalse(bridge.renameExtract("elsewhere", "work"));
        assertEquals("work", new JSONArray(bridge.getExtractList()).getJSONObject(0).getString("name"));
        assertTrue(bridge.removeExtract("work"));
        assertEquals("[]", bridge.getExtractList());
    }

    @Test
    public void withoutConnectionNothingIsAskedOrDownloaded() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default shadow network counts as connected but not as wireless. A WiFi entry that is
        // only CONNECTING already makes isWireless true.
        assertTrue(bridge.isInternetAvailable());
        assertFalse(bridge.isWireless());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(bridge.isWireless());
        // Without an active network the size query answers -1, the download is refused and no
        // extract is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(bridge.isInternetAvailable());
        assertEquals(-1, bridge.getExpectedDownloadSize(8.0, 49.9, 8.1, 50.1));
        assertFalse(bridge.downloadTilesInLonLatBounds(8.0, 49.9, 8.1, 50.1, "home"));
        assertEquals("[]", bridge.getExtractList());
    }

    @Test
    public void fontsAreDownloadedOnceTheUserAgrees() throws Exception {
        // The first call returns false and only shows the confirmation dialog. Pressing its
        // positive button starts the download.
        assertFalse(bridge.downloadFonts());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ask_font_download), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File fonts = new File(main.getFilesDir(), "fonts");
        // The download is done once a font file exists and download.zip has been removed. Only
        // after that does downloadFonts return true without asking.
        PageHost.waitFor(() -> new File(fonts, "Noto Sans Regular/0-255.pbf").exists() && !new File(fonts, "download.zip").exists());
        assertTrue(bridge.downloadFonts());
        assertEquals("Bold", FileUtils.readFileToString(new File(fonts, "Noto Sans Bold/0-255.pbf"), "UTF-8"));
    }

    @Test
    public void failedFontDownloadClosesItsProgressDialog() throws Exception {
        // Removing the fonts from the server makes the download fail. The progress dialog that
        // appears after the confirmation must then close on its own.
        FileUtils.deleteDirectory(new File(site.root, "download/fonts"));
        bridge.downloadFonts();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        PageHost.waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void displayTimeoutTogglesAndVersionCodeIsTheManifests() {
        // Passing false sets FLAG_KEEP_SCREEN_ON and shows a toast, and passing true clears the
        // flag again.
        bridge.toggleDisplayTimeout(false);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Display Timeout abgeschaltet", ShadowToast.getTextOfLatestToast());
        bridge.toggleDisplayTimeout(true);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, bridge.getVersionCode());
    }
}
