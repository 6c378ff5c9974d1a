/*
 * Checks the launcher's cache of page files and the clean-up when the app goes away, each test
 * with a fresh TestSite server. Cached files are named by the String.hashCode of their URL, and
 * the page file has a ".h" companion beside it. The destroy test starts an area download and tears
 * MainActivity down at once.
 */
package de.dorvolix.dominik.metagermaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Jobs 1 (start through StaticFileCacheLoader) and 8 (OnAppKilled, MainActivity.onDestroy). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestSite site;
    private File files;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        site.server.stop();
    }

    @Test
    public void firstStartCachesThePageFilesAndStartsMainActivity() throws Exception {
        Intent intent = AppStart.startLoader();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The cache name is computed here with the same hashCode, so the file can be found without
        // listing the folder.
        File page = new File(files, "static_files/" + "https://mapserver.example".hashCode());
        assertTrue(FileUtils.readFileToString(page, "UTF-8").contains("android.pageFinished()"));
        assertTrue(new File(page + ".h").exists());
        assertTrue(new File(files, "static_files/" + "https://mapserver.example/style.css".hashCode()).exists());
        assertFalse(new File(files, "static_files/tmp").exists());
    }

    @Test
    public void currentCacheIsKeptAndOutdatedCacheIsLoadedAgain() throws Exception {
        AppStart.startLoader();
        File page = new File(files, "static_files/" + "https://mapserver.example".hashCode());
        // Overwriting the page shows whether the next start reloads it. The file is kept while it
        // is fresh, and replaced once every cached file's modified time is set back to 1000 ms
        // after the epoch.
        FileUtils.write(page, "cached", "UTF-8");

        AppStart.startLoader();
        assertEquals("cached", FileUtils.readFileToString(page, "UTF-8"));

        for (File f : new File(files, "static_files").listFiles()) {
            f.setLastModified(1000);
        }
        AppStart.startLoader();
        assertTrue(FileUtils.readFileToString(page, "UTF-8").contains("android.pageFinished()"));
    }

    @Test
    public void taskRemovalClearsTheDownloadFolder() {
        File tmp = new File(files, "tmp/part");
        tmp.mkdirs();
        // onTaskRemoved with a null intent must delete the tmp folder under the external files
        // dir, contents included.
        Robolectric.buildService(OnAppKilled.class).create().get().onTaskRemoved(null);
        assertFalse(tmp.getParentFile().exists());
    }

    @Test
    public void destroyStopsTheDownloadAndTheRenderer() throws Exception {
        ActivityController<MainActivity> main = AppStart.startMain(new Intent());
        WebAppInterface bridge = main.get().getWebInterface();
        bridge.downloadArea(TestSite.AREA_PATH, TestSite.AREA_JSON);
        // The activity is destroyed right after the download starts. The Downloader must then
        // report finished, and the renderer must hold no map boxes.
        main.pause().stop().destroy();
        assertTrue(bridge.getDownloader().isFinished());
        assertTrue(main.get().getTileRendererManager().getTileRenderer().getMfBBoxes().isEmpty());
    }
}
