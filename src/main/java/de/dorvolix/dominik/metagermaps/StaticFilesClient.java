/*
 * WebViewClient that sends each page request through its own network fetch and keeps a copy of
 * every response on disk. Each body is stored in static_files/tmp under the URL's hash code, with
 * a sibling ".h" file that holds its headers as JSON. A failed fetch sets an error flag that
 * callers poll. After loading, moveCacheFiles promotes the files to static_files or
 * deleteCacheFiles discards them.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class StaticFilesClient extends WebViewClient {
    private final WebView mapsView;
    private final Context context;
    private final File cacheDir;
    /**
     * Set by onPageFinished and read through isFinished.
     */
    private boolean finished;
    /**
     * Once set by a failed fetch, it stays true for the life of this client.
     */
    private boolean error;

    public StaticFilesClient(WebView mapsView, Context applicationContext) {
        super();
        this.finished = false;
        this.mapsView = mapsView;
        this.context = applicationContext;
        this.cacheDir = new File(this.context.getExternalFilesDir(null), "static_files/tmp");
        this.cacheDir.mkdirs();
        this.error = false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String uri = request.getUrl().toString();
        // Every request gets a non-null response from here, so the WebView never loads a resource
        // by itself.
        return fetchThroughNetwork(uri);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.finished = true;
    }

    private WebResourceResponse fetchThroughNetwork(String uri) {
        WebResourceResponse response;
        // Requests under tile_cache/ get an empty text/plain response, so tiles are neither
        // downloaded nor stored here.
        if (uri.contains("tile_cache/")) {
            response = new WebResourceResponse("text/plain", "UTF-8", null);
        } else {
            try {
                URL url = new URL(uri);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = con.getInputStream();
                // The file name is the URL string's hash code in decimal, which may be negative, such
                // as "-1234"; OfflineManager looks cached files up under the same name.
                int hashcode = uri.hashCode();
                File output = new File(this.cacheDir, hashcode + "");
                FileOutputStream os = new FileOutputStream(output);
                int count;
                byte[] buffer = new byte[2048];
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.flush();
                os.close();
                is.close();
                con.disconnect();
                Map<String, String> headers = new HashMap<>();
                // Headers are read after disconnect; they came in with the response when
                // getInputStream ran.
                for (Map.Entry<String, List<String>> pair : con.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key, which is skipped;
                    // only the first value of each header is kept.
                    if (pair.getKey() != null) {
                        headers.put(pair.getKey(), pair.getValue().get(0));
                    }
                }
                String mimetype = con.getContentType();
                // Drops parameters such as the charset: "text/html; charset=utf-8" becomes
                // "text/html".
                if (mimetype != null && mimetype.contains(";")) {
                    mimetype = mimetype.substring(0, mimetype.indexOf(";"));
                }
                // mime-type goes only into the .h file; it is removed again before the headers
                // reach the WebView, and no-cache headers are added instead.
                headers.put("mime-type", mimetype);
                JSONObject headersJson = new JSONObject(headers);
                // Appending ".h" to the body path keeps the header file next to its body, for
                // example "-1234.h".
                PrintWriter out = new PrintWriter(output.getAbsoluteFile() + ".h");
                out.print(headersJson);
                out.close();
                headers.remove("mime-type");
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");
                // The body is served from the stored file because the network stream has already
                // been read to its end.
                InputStream fileStream = new FileInputStream(output);
                response = new WebResourceResponse(mimetype, "UTF-8", fileStream);
                response.setResponseHeaders(headers);
            } catch (IOException e) {
                // Setting the flag is what makes the ErrorWatcher end the download.
                this.error = true;
                response = new WebResourceResponse("text/plain", "UTF-8", null);
            }
        }
        return response;

    }

    public boolean getError() {
        return this.error;
    }

    /**
     * Moves all Cache Files from the static_files/tmp Folder to the upper directory
     *
     */
    public void moveCacheFiles() {
        // The parent of tmp is static_files, where the current cache lives.
        File targetcachedir = this.cacheDir.getParentFile();
        // Deleting Cache Files
        for (File file : targetcachedir.listFiles()) {
            // Only plain files are deleted, so the tmp directory holding the new files survives
            // this step.
            if (!file.isDirectory()) {
                file.delete();
            }
        }
        // Moving new Cache Files to correct location
        for (File file : this.cacheDir.listFiles()) {
            if (!file.isDirectory()) {
                // Each file keeps its hash-based name when moved up one level.
                File newFile = new File(targetcachedir, file.getName());
                file.renameTo(newFile);
            }
        }
        // Remove the tmp cache dir that is now empty
        this.cacheDir.delete();
    }

    public void deleteCacheFiles() {
        // Removes only the new downloads in tmp, leaving the files already in static_files
        // untouched.
        for (File file : this.cacheDir.listFiles()) {
            file.delete();
        }
        this.cacheDir.delete();
    }

    public boolean isFinished() {
        return this.finished;
    }
}
