/*
 * Sends every request of the map WebView through a new OfflineManager, which answers from the tile
 * cache, the tile renderer or the static file cache. The constructor opens the tile cache in the
 * app's external files directory and ends the process if that fails. All requests through this
 * client share that cache and the tryOnline flag.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MetaGerWebViewClient extends WebViewClient {
    private final WebView mapsView;
    private final TileRendererManager tileRendererManager;
    private final Context context;
    private boolean tryOnline = true;
    private boolean cancelled = false;
    private final ThreadPoolExecutor staticExecutor;

    private TileCache tileCache;

    /**
     * Constructor that accepts a WebView
     *
     * @param view the WebView showing the map
     */
    public MetaGerWebViewClient(WebView view, TileRendererManager tileRendererManager, Context c) {
        this.mapsView = view;
        this.tileRendererManager = tileRendererManager;
        this.context = c;
        // Pool with 5 core threads, at most 10, extra threads dropped after 60 idle seconds, and a
        // queue of 50 tasks.
        this.staticExecutor = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
        try {
            tileCache = new TileCache(c.getExternalFilesDir(null));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Intercepts every request of the WebView and lets the OfflineManager build the response
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest url) {
        // Each request gets its own pipe, which the tile renderer may write into and which then
        // serves as the response body.
        final MetaGerPipedInputStream result = new MetaGerPipedInputStream();
        final OfflineManager offlineManager = new OfflineManager(url.getUrl().toString(), tileRendererManager, context.getExternalFilesDir(null), result,tileCache, tryOnline);

        // A null result lets the WebView load the URL itself.
        return offlineManager.evaluate();
    }
}
