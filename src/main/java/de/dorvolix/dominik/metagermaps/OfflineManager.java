/*
 * Builds the WebView's answer for one URL. Tile URLs ending in tile_cache/z/x/y.png are served
 * from the tile cache, else rendered, else downloaded and stored in the tile cache. URLs
 * containing map_files get null, so the WebView loads them normally. Any other URL is downloaded
 * once into static_files, in a file named by the URL's hash code, with its headers saved beside it
 * as JSON, and is then served from disk. Each instance handles one URL, and evaluate is its entry
 * point.
 */
package de.dorvolix.dominik.metagermaps;

import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OfflineManager {
    /**
     * This class answers tile requests from the tile cache or the tile renderer. The rest of the urls
     * are cached as static files together with their headers
     */
    private final File staticCacheDir;
    private final String url;
    private final TileRendererManager tileRendererManager;
    private TileCache tileCache;
    private final MetaGerPipedInputStream result;
    private final boolean tryOnline;
    private final File cacheDirectory;
    /**
     * Decimal form of this value is the file name inside static_files.
     */
    private final int hashcode;

    public OfflineManager(String url, TileRendererManager tileRendererManager, File cacheDir, MetaGerPipedInputStream result, TileCache tCache, boolean tryOnline) {
        this.url = url;
        this.hashcode = url.hashCode();
        this.tileRendererManager = tileRendererManager;
        this.tileCache = tCache;
        this.staticCacheDir = new File(cacheDir, "static_files");
        this.cacheDirectory = cacheDir;
        // The directory is created only when the parent is writable. Otherwise createNewFile below
        // fails and evaluate returns null for static URLs.
        if (!staticCacheDir.exists() && cacheDir.canWrite()) {
            staticCacheDir.mkdirs();
        }
        this.result = result;

        this.tryOnline = tryOnline;
    }

    public WebResourceResponse evaluate() {
        WebResourceResponse response = null;
        // Tilecache enthält die IDs der Tiles. Sind diese in url enthalten, so soll die Methode eine Kachel erstellen.
        if (url.contains("tile_cache/")) {
            InputStream pngResult = null;
            //Es werden die Zahlen extrahiert, die für die Kachel Anfrage benötigt werden
            String tmp = url.substring(url.indexOf("tile_cache/") + 11);
            //Es werden dann die 3 Zahlen an den die Kachel beschreibenden Punkt erzeugt.
            int z = Integer.parseInt(tmp.substring(0, tmp.indexOf("/")));
            tmp = tmp.substring(tmp.indexOf("/") + 1);
            int x = Integer.parseInt(tmp.substring(0, tmp.indexOf("/")));
            tmp = tmp.substring(tmp.indexOf("/") + 1);
            int y = Integer.parseInt(tmp.substring(0, tmp.indexOf(".png")));
            try {
                // Der TileCache gibt ein InputStream zurück, wenn die Kachel vorhanden ist.
                // Wenn diese nicht vorhanden ist, müssen die Tiles erzeugt werden.
                pngResult = tileCache.getCachedTile(x, y, z);
            } catch (FileNotFoundException e) {
                try {
                    // TileRendererManager gibt uns nun ein InputStream.
                    pngResult = tileRendererManager.generateTile(x, y, (byte) z, result);
                    // Sollte das InputStream NULL sein, wird der übergebene Pipe-Stream verwendet.
                    if (pngResult == null) {
                        pngResult = result;
                    }
                } catch (FileNotFoundException e1) {
                    // Sollten diese Schritte scheitern, wird die Kachel online geladen und im TileCache abgelegt.

                    HttpURLConnection conn;
                    InputStream inputStream;
                    // Download is the last fallback. If the connection cannot be opened, the whole
                    // answer is null.
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        inputStream = conn.getInputStream();
                    } catch (MalformedURLException ex) {
                        return null;
                    } catch (IOException ex) {
                        return null;
                    }

                    try {
                        // putTile stores the download and returns the stream to serve. If it
                        // throws, pngResult stays null and the response below gets a null stream.
                        pngResult = tileCache.putTile(x, y, z, inputStream);
                    } catch (IOException e2) {
                    }
                }
            }

            response = new WebResourceResponse("image/png", "UTF-8", pngResult);

            // Allow any origin and forbid caching, so the WebView asks this client again for each
            // tile.
            Map<String, String> imageheader = new HashMap<>();
            imageheader.put("access-control-allow-origin", "*");
            imageheader.put("Pragma", "no-cache");
            imageheader.put("Cache-Control", "no-cache");
            response.setResponseHeaders(imageheader);
        } else if (url.contains("map_files")) {
            response = null;
        } else {
            // Offline Cache von Dateien die nicht in map_files enthalten sind
            File resultFile = new File(staticCacheDir, Integer.toString(hashcode));

            // An existing file counts as cached. Failed downloads delete the file, so a later call
            // tries again.
            if (! resultFile.exists()) {
                try {
                    resultFile.createNewFile();
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.connect();
                    int responseCode = con.getResponseCode();
                    // Only answers below 300 are stored. The branch below handles the rest.
                    if (responseCode < 300) {
                        Map<String, String> headers = new HashMap<>();
                        // Only the first value of each header is kept. The entry with a null key,
                        // which HttpURLConnection uses for the status line, is skipped.
                        Iterator it = con.getHeaderFields().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, List<String>> pair = (Map.Entry) it.next();
                            if(pair.getKey() != null)
                                headers.put(pair.getKey(), pair.getValue().get(0));
                        }
                        // Parameters are cut off, so "text/html; charset=utf-8" becomes
                        // "text/html". It is stored under an extra key, mime-type, next to the
                        // real headers.
                        String mimetype = con.getContentType();
                        if(mimetype != null && mimetype.contains(";")) {
                            mimetype = mimetype.substring(0, mimetype.indexOf(";"));
                        }
                        headers.put("mime-type", mimetype);
                        JSONObject headerJson = new JSONObject(headers);
                        // Headers go to the data file's path plus ".h", for example
                        // static_files/12345 and static_files/12345.h.
                        PrintWriter headerWriter = new PrintWriter(resultFile.getAbsoluteFile() + ".h");
                        headerWriter.print(headerJson);
                        headerWriter.close();
                        final InputStream is = con.getInputStream();
                        final OutputStream os = new FileOutputStream(resultFile);
                        // The body is copied to the file in 4096-byte chunks.
                        byte data[] = new byte[4096];
                        int count;
                        while ((count = is.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                        os.close();
                        is.close();
                    } else {
                        con.disconnect();
                        // Don't keep the empty placeholder, so the file is fetched again next time
                        resultFile.delete();
                        return null;
                    }
                } catch (IOException ex) {
                    // Don't keep an empty or partial file in the cache
                    resultFile.delete();
                    return response;
                }
            }
            try {
                // Both fresh downloads and later hits are served from disk here. A missing or
                // invalid .h file makes the catch return null.
                FileInputStream fileStream = new FileInputStream(resultFile);

                Map<String, String> headers = readHeaderFile(resultFile.getAbsoluteFile() + ".h");
                // mime-type is taken out so it is used as the response type but not sent as a
                // header.
                String mimetype = headers.get("mime-type");
                headers.remove("mime-type");
                response = new WebResourceResponse(mimetype, "UTF-8", fileStream);
                response.setResponseHeaders(headers);
            } catch (Exception e) {
                response = null;
            }
        }
        return response;
    }

    /**
     * Reads the whole file in 1024-character chunks, parses it as one JSON object, and returns
     * each key with its string value. IO and JSON errors go to the caller.
     */
    private Map<String, String> readHeaderFile(String filePath) throws IOException, JSONException {
        StringBuffer fileData = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        JSONObject jdata = new JSONObject(fileData.toString());
        Iterator<String> nameItr = jdata.keys();
        Map<String, String> headers = new HashMap<String, String>();
        while (nameItr.hasNext()) {
            String name = nameItr.next();
            headers.put(name, jdata.getString(name));
        }
        return headers;
    }
}
