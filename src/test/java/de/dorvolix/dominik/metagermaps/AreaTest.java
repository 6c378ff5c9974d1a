/*
 * Drives area install, update, list, rename and remove through the bridge object that MainActivity
 * registers on its WebView. Each test uses a fresh TestSite server and a MainActivity started by
 * AppStart.startMain with permissions granted. Downloader runs on its own thread, so each test
 * blocks in PageHost.waitFor until isDownloadFinished or the expected file state holds. Results
 * are then checked in the app's external files dir and in the renderer's list of map boxes.
 */
package de.dorvolix.dominik.metagermaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PageHost;

/** Jobs 4 (area install), 5 (area update) and 6 (area list, rename, remove) through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AreaTest {
    private TestSite site;
    private MainActivity main;
    private WebAppInterface bridge;
    private File files;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        main = AppStart.startMain(new Intent()).get();
        // The bridge is fetched under the same name the page uses, so the tests call the object
        // that MainActivity registered rather than a new one.
        bridge = (WebAppInterface) shadowOf(main.<android.webkit.WebView>findViewById(R.id.webview)).getJavascriptInterface("android");
        files = main.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        site.server.stop();
    }

    /**
     * Starts the sample area download and waits until the Downloader reports finished. Callers
     * check the error and the files afterwards.
     */
    private void install() throws Exception {
        bridge.downloadArea(TestSite.AREA_PATH, TestSite.AREA_JSON);
        PageHost.waitFor(() -> bridge.isDownloadFinished());
    }

    private NotificationManager notifications() {
        return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void installsAnAreaFromTheServer() throws Exception {
        install();
        assertEquals("", bridge.getError());
        // At the end the stage equals the max stage, which is why the status message shows 100
        // percent and the full stage count.
        assertEquals(4, bridge.getStage());
        assertEquals(4, bridge.getMaxStage());
        assertEquals("100% - Entpacke 4/4", bridge.getDownloadStatusMessage());
        // The stored properties are exactly the JSON given to downloadArea. The tmp folder used
        // while downloading must be gone afterwards.
        assertEquals(TestSite.AREA_JSON, FileUtils.readFileToString(new File(files, "offline_data/sample/properties"), "UTF-8"));
        assertTrue(new File(files, "offline_data/sample/mapfiles/sample.map").exists());
        assertTrue(new File(files, "metager.xml").exists());
        assertFalse(new File(files, "tmp").exists());
        assertEquals(1, main.getTileRendererManager().getTileRenderer().getMfBBoxes().size());
    }

    @Test
    public void cancelStopsTheInstallAndAddsNoArea() throws Exception {
        bridge.downloadArea(TestSite.AREA_PATH, TestSite.AREA_JSON);
        // The cancel arrives right after the start, while the thread is still working. The error
        // is the text passed by WebAppInterface.cancelDownload, and no map box reaches the
        // renderer.
        bridge.cancelDownload();
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertEquals("Download abgebrochen!", bridge.getError());
        assertTrue(main.getTileRendererManager().getTileRenderer().getMfBBoxes().isEmpty());
    }

    @Test
    public void missingAreaReportsAnError() throws Exception {
        // The server has no such file, so the error is the download-failure text and no area
        // folder is left behind.
        bridge.downloadArea("/download/areas/none.tar", TestSite.AREA_JSON);
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertEquals("Die Datei konnte nicht heruntergeladen werden. Versuchen Sie es später erneut.", bridge.getError());
        assertFalse(new File(files, "offline_data/none").exists());
    }

    @Test
    public void findsAndAppliesAnAreaUpdate() throws Exception {
        install();
        // After installing, the update check must post exactly one notification with the update
        // title.
        bridge.checkForAreaUpdates();
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> "Update für Offline Karten steht bereit.".equals(shadowOf(n).getContentTitle().toString())).count());

        // The Updater.START broadcast, addressed to the app's own package, applies the update. The
        // test waits until the properties on disk show a last-modified above the installed value
        // of 1 and a positive size.
        main.sendBroadcast(new Intent("Updater.START").setPackage(main.getPackageName()));
        File properties = new File(files, "offline_data/sample/properties");
        PageHost.waitFor(() -> new JSONObject(FileUtils.readFileToString(properties, "UTF-8")).getLong("last-modified") > 1);
        JSONObject updated = new JSONObject(FileUtils.readFileToString(properties, "UTF-8"));
        assertTrue(updated.getLong("size") > 0);
        assertTrue(new File(files, "offline_data/sample/mapfiles/sample.map").exists());

        // The notifications are cleared first, so that the second check can be seen to post
        // nothing under id 2 once the update has been applied.
        notifications().cancelAll();
        bridge.checkForAreaUpdates();
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void areaWithoutPropertiesIsRemovedByTheUpdateCheck() throws Exception {
        // With no offline_data folder at all, the check still finishes. Next, an area folder
        // without a properties file is made, and the check must delete it.
        FileUtils.deleteDirectory(new File(files, "offline_data"));
        bridge.checkForAreaUpdates();
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertTrue(bridge.isDownloadFinished());
        new File(files, "offline_data/broken/mapfiles").mkdirs();
        bridge.checkForAreaUpdates();
        PageHost.waitFor(() -> bridge.isDownloadFinished());
        assertFalse(new File(files, "offline_data/broken").exists());
    }

    @Test
    public void listsRenamesAndRemovesAreas() throws Exception {
        install();
        // An empty area folder is listed without a bbox, while the sample's bbox starts with its
        // minimum longitude, 8.0.
        new File(files, "offline_data/empty").mkdirs();
        JSONObject areas = new JSONObject(bridge.getDownloadedAreas());
        assertEquals(8.0, areas.getJSONObject("sample").getJSONArray("bbox").getDouble(0), 0.001);
        assertFalse(areas.getJSONObject("empty").has("bbox"));
        assertTrue(bridge.removeArea("empty"));
        // The renamed folder is stored under its form-encoded name, with the space turned into
        // '+', while the list shows the plain name.
        assertTrue(bridge.renameArea("sample", "Mein Gebiet"));
        assertTrue(new File(files, "offline_data/Mein+Gebiet").exists());
        assertNotNull(new JSONObject(bridge.getDownloadedAreas()).optJSONObject("Mein Gebiet"));
        // Renaming an unknown area and removing one a second time both return false. After the
        // last remove the list is an empty JSON object and the renderer holds no map boxes.
        assertFalse(bridge.renameArea("other", "x"));
        assertTrue(bridge.removeArea("Mein Gebiet"));
        assertFalse(bridge.removeArea("Mein Gebiet"));
        assertEquals("{}", bridge.getDownloadedAreas());
        assertTrue(main.getTileRendererManager().getTileRenderer().getMfBBoxes().isEmpty());
    }
}
