/*
 * Startup activity that decides whether the map web app's static files must be downloaded again
 * before MainActivity is shown. onCreate sets up a WebView with a JavaScript bridge and a
 * StaticFilesClient, then a background thread compares the age of a cached file with a remote
 * last-modified value. A download loads the page through the client, which stores every response,
 * while an ErrorWatcher thread polls for failures. pageFinished keeps or discards the downloaded
 * files and then opens MainActivity, which is also opened directly when the cache is current.
 */
package de.dorvolix.dominik.metagermaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StaticFileCacheLoader extends Activity {
    private StaticFilesClient mapsViewClient;
    private WebView mapsViewCache;
    private CacheWebAppInterface cacheWebAppInterface;
    private ErrorWatcher watcher;
    private Thread watcherThread;
    private boolean caching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_cache_loader);
        mapsViewCache = findViewById(R.id.webviewCache);
        // Loading a blank page and clearing history and cache makes each run start from an empty
        // WebView state.
        mapsViewCache.loadUrl("about:blank");
        mapsViewCache.clearHistory();
        mapsViewCache.clearCache(true);
        mapsViewCache.resumeTimers();
        WebSettings webSettings = mapsViewCache.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // With the database and HTTP caching off, every resource is requested
        // again, so the client sees and stores each one.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(true);
        // These two flags let pages loaded from file URLs read other files and other origins.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        cacheWebAppInterface = new CacheWebAppInterface(this, getApplicationContext());
        // Exposes the CacheWebAppInterface to the page's JavaScript under the name "android".
        mapsViewCache.addJavascriptInterface(cacheWebAppInterface, "android");
        if (savedInstanceState == null) {
            // The chrome client is only set on a fresh start; after a restore from saved state the
            // default one stays.
            mapsViewCache.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cmsg) {
                    // Forwards the page's console output to logcat under the tag "MyApplication".
                    Log.d("MyApplication", cmsg.message() + " -- From line "
                            + cmsg.lineNumber() + " of "
                            + cmsg.sourceId());
                    return super.onConsoleMessage(cmsg);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    // Grants geolocation to every origin that asks; the false third argument means
                    // the grant is not retained.
                    callback.invoke(origin, true, false);
                }
            });
        }
        // The same client instance is later read by the watcher and by pageFinished, so it must be
        // created before any download starts.
        mapsViewClient = new StaticFilesClient(mapsViewCache, this.getApplicationContext());
        mapsViewCache.setWebViewClient(mapsViewClient);
        checkForNewerData();
    }

    private void checkForNewerData() {
        // Runs off the UI thread because it does file and network I/O; UI work is posted back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File storageDir = new File(getApplicationContext().getExternalFilesDir(null), "static_files");
                // A missing static_files directory starts a download right away.
                if (!storageDir.exists()) {
                    loadMap();
                    return;
                }
                File[] files = storageDir.listFiles(File::isFile);
                File file = null;
                // Only the first cached file listFiles returns is used as the local age reference;
                // listFiles gives no guaranteed order. The tmp folder that StaticFilesClient
                // creates is no cached file.
                if (files.length > 0) {
                    file = files[0];
                }
                if (file == null) {
                    // Cache is empty. We have to download.
                    loadMap();
                } else {
                    long localLastModified = file.lastModified();
                    String url = "https://mapserver.example/last-modified";
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) new URL(url).openConnection();
                        // The header is parsed as a plain number, compared with File.lastModified
                        // in milliseconds. Example: remote 2000 against local 1500 starts a
                        // download, while equal values keep the cache. A non-numeric header throws
                        // NumberFormatException and falls back to the cache.
                        long remoteLastModified = Long.parseLong(con.getHeaderField("last-modified"));
                        if (remoteLastModified > localLastModified) {
                            // There is newer Data
                            loadMap();
                        } else {
                            // No newer Data
                            System.out.println("There is no newer Data loading from Cache.");
                            startMapsActivity();
                        }
                    } catch (IOException | NumberFormatException e) {
                        // Something went wrong while fetching the last-modified header so we load from cache
                        startMapsActivity();
                    } finally {
                        // The connection is released on every path, including after a parse
                        // failure.
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    private void loadMap() {
        // Starting Caching the static files
        Map<String, String> noCacheHeaders = new HashMap<>(2);
        // Sent with the top-level page request so servers and proxies do not answer it from their
        // caches.
        noCacheHeaders.put("Pragma", "no-cache");
        noCacheHeaders.put("Cache-Control", "no-cache");

        // The watcher starts before the page load, so a failure in any intercepted request is
        // noticed while loading is still going on.
        watcher = new ErrorWatcher(this, mapsViewClient, mapsViewCache);
        watcherThread = new Thread(watcher);
        watcherThread.start();

        // loadMap runs on the background thread, but the WebView may only be used from the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapsViewCache.loadUrl("https://mapserver.example", noCacheHeaders);
            }
        });
    }

    /**
     * Automated Callback which gets called after the static Files all have been downloaded
     *
     */
    public void pageFinished() {
        // After an error only the partial download in tmp is removed and the previous cache stays;
        // otherwise the new files replace it.
        if (mapsViewClient.getError()) {
            // Something went wrong while downloading:
            // delete all cache files
            mapsViewClient.deleteCacheFiles();
        } else {
            mapsViewClient.moveCacheFiles();
        }
        caching = false;
        // When the watcher itself calls this method, it has already cleared isRunning, so the wait
        // only happens for other callers; stop ends the watcher loop and the check repeats every
        // 100 ms until it has exited.
        if (watcher.isRunning()) {
            watcher.stop();
            while (watcher.isRunning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        startMapsActivity();
    }

    private void startMapsActivity() {
        // Keeps a reference to the activity for the Intent, since inside the anonymous Runnable
        // this means the Runnable.
        final StaticFileCacheLoader loader = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(loader, MainActivity.class);
                System.out.println("Loading Intent");
                startActivity(intent);
                // finish removes the loader from the back stack, so Back does not return to it.
                finish();
            }
        });
    }

    /**
     * Timer which checks every 100ms if an error has occured while downloading the static Files
     *
     */
    private class ErrorWatcher implements Runnable {
        private final StaticFileCacheLoader staticFileCacheLoader;
        private final StaticFilesClient mapsViewClient;
        private final WebView mapsViewCache;
        /**
         * shouldRun is cleared by stop to end the loop; isRunning tells pageFinished whether the
         * loop is still active.
         */
        private boolean shouldRun;
        private boolean isRunning;

        public ErrorWatcher(StaticFileCacheLoader staticFileCacheLoader, StaticFilesClient mapsViewClient, WebView mapsViewCache) {
            this.staticFileCacheLoader = staticFileCacheLoader;
            this.mapsViewClient = mapsViewClient;
            this.mapsViewCache = mapsViewCache;
            this.shouldRun = true;
            this.isRunning = false;
        }

        public void stop() {
            this.shouldRun = false;
        }

        public boolean isRunning() {
            return this.isRunning;
        }

        @Override
        public void run() {
            this.isRunning = true;
            while (this.shouldRun) {
                // Did an error occur?
                if (this.mapsViewClient.getError()) {
                    // There was an error while loading
                    this.isRunning = false;
                    // isRunning is cleared before this call so that pageFinished does not wait for
                    // this same thread, which is blocked inside that call.
                    this.staticFileCacheLoader.pageFinished();
                    // Leaving after one report means the watcher calls pageFinished at most once.
                    break;
                } else {
                    // No error yet. Sleep briefly
                    try {
                        // Polls the client's error flag every 100 ms until stop is called.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
            this.isRunning = false;
        }
    }
}
