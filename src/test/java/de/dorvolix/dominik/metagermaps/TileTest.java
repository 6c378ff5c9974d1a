/*
 * Checks how the WebView client of the started main activity answers tile and file requests for
 * the map host after an area has been downloaded. setUp starts the activity, downloads the test
 * area and idles the main looper until the download reports finished, so every test sees the area
 * in place. Each request goes through get, which hands the URL to the client as the page engine
 * would and returns the body. Stopping the site's server partway through a test shows which
 * answers come from local copies.
 */
package de.dorvolix.dominik.metagermaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.PageHost;

/** Job 3: tile and static file requests of MainActivity's page through MetaGerWebViewClient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileTest {
    private TestSite site;
    private MainActivity main;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        main = AppStart.startMain(new Intent()).get();
        view = main.findViewById(R.id.webview);
        main.getWebInterface().downloadArea(TestSite.AREA_PATH, TestSite.AREA_JSON);
        // waitFor gives up after ten seconds without failing, so an unfinished download shows up
        // as failing tests rather than here.
        PageHost.waitFor(() -> main.getWebInterface().isDownloadFinished());
    }

    @After
    public void tearDown() {
        site.server.stop();
    }

    private byte[] get(String path) throws Exception {
        return PageHost.fetch(view, shadowOf(view).getWebViewClient(), "https://maps.metager.de/" + path);
    }

    @Test
    public void rendersATileOfTheAreaFromItsMapFile() throws Exception {
        // At zoom 14 there are 2^14 tiles per side; these indices pick the tile holding longitude
        // 8.1, latitude 50.1.
        int x = MercatorProjection.longitudeToTileX(8.1, (byte) 14);
        int y = MercatorProjection.latitudeToTileY(50.1, (byte) 14);
        byte[] png = get("tile_cache/14/" + x + "/" + y + ".png");
        Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(256, tile.getWidth());
        assertEquals(256, tile.getHeight());
        // Pixel 128,128 is the centre of the 256-pixel tile.
        assertEquals(Color.BLUE, tile.getPixel(128, 128));
    }

    @Test
    public void servesPrerenderedTilesOfTheArea() throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(site.root, "download/areas/sample/tiles/3/4/2.png").toPath()),
                get("tile_cache/3/4/2.png"));
    }

    @Test
    public void fetchesTilesOutsideEveryAreaOnlineAndCachesThem() throws Exception {
        byte[] online = Files.readAllBytes(new File(site.root, "tile_cache/0/0/0.png").toPath());
        assertArrayEquals(online, get("tile_cache/0/0/0.png"));
        // Once the server is down, matching bytes can only come from what the first request
        // stored.
        site.server.stop();
        assertArrayEquals(online, get("tile_cache/0/0/0.png"));
        // This tile was never fetched, so nothing is stored and the client answers null; it is
        // called directly because fetch turns null into an empty array.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://maps.metager.de/tile_cache/14/0/0.png"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        }));
    }

    @Test
    public void servesOtherFilesFromTheStaticCacheAndLeavesMapFilesAlone() throws Exception {
        assertTrue(new String(get("style.css"), "UTF-8").contains("h1"));
        site.server.stop();
        assertTrue(new String(get("style.css"), "UTF-8").contains("h1"));
        // Zero bytes means either no response or a response without data, since fetch maps both to
        // an empty array.
        assertEquals(0, get("map_files/sample.map").length);
    }
}
