/*
 * Serves WebView resource requests from a file cache with a time-based expiry. For each URI, load
 * first checks the network. If it is up and the cached copy is missing or older than the
 * configured expiry, the resource is fetched with HttpURLConnection. A successful fetch stores the
 * body and its serialized headers as two files, records the fetch time in the activity's
 * SharedPreferences, and makes load return null. Otherwise, or when the fetch fails, load rebuilds
 * a response from the stored files.
 */
package de.dorvolix.dominik.metagermaps.webview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.dorvolix.dominik.metagermaps.util.StreamUtil;
import de.dorvolix.dominik.metagermaps.util.androidUtil.ConnectivityUtil;
import de.dorvolix.dominik.metagermaps.util.androidUtil.PropertyLoader;
import de.dorvolix.dominik.metagermaps.util.androidUtil.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WebCache {
    /**
     * Holds one entry per URI string, whose value is the time in milliseconds of its last
     * successful caching.
     */
    private SharedPreferences sharedPreferences;
    private Activity activity;

     WebCache(Activity activity){
        this.activity = activity;
        this.sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
    }

    // Returns null when the resource was fetched online, so the WebView loads it itself.
    WebResourceResponse load(Uri uri, WebView mapWebView) throws IOException {
        if(ConnectivityUtil.internetIsAvailable(activity)){
            long lastCaching = sharedPreferences.getLong(uri.toString(), -1);
            long now = System.currentTimeMillis();

            long cacheExpiration = 0;
            try {
                // The property is in minutes, so a value of 30 gives 1,800,000 ms; if the property
                // cannot be read, the expiry stays 0 and any cached entry counts as stale.
                cacheExpiration = Long.parseLong(PropertyLoader.getProperty("cacheExpirationTimeInMinutes", mapWebView.getContext())) * 60 * 1000;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A stored time of -1 is the default from getLong, meaning the URI was never cached.
            if(lastCaching == -1 || now - lastCaching > cacheExpiration){
                // A null result means the fetch failed or did not return HTTP 200, so the cached
                // copy is the fallback; that copy may also be missing, which gives null as well.
                if(loadUncachedResponse(uri) == null){
                    return loadCachedResponse(uri);
                }else{
                    return null;
                }
            }else{
                return loadCachedResponse(uri);
            }
        }else{
            return loadCachedResponse(uri);
        }
    }

    private WebResourceResponse loadUncachedResponse(Uri uri){
        Log.v(this.getClass().getName(), "Loading uri online: "+uri.toString());
        WebResourceResponse webResourceResponse = null;
        try {
            webResourceResponse = getResponse(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(webResourceResponse != null) {
            // Only 200 responses are stored, so an error page never replaces a good cached copy.
            if(webResourceResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
                try {
                    saveResponse(webResourceResponse, uri, activity);
                    // The time is written after the files, so if saving throws, no timestamp is
                    // recorded and the next load treats the entry as uncached.
                    writeCachingTime(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{
            return null;
        }
        return webResourceResponse;
    }

    private void writeCachingTime(Uri uri){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the full URI string, as the file name holds host, path and query too.
        editor.putLong(uri.toString(), System.currentTimeMillis());
        editor.apply();
    }

    private WebResourceResponse loadCachedResponse(Uri uri) throws IOException {
        Log.v(this.getClass().getName(), "Trying to load uri from cache: "+uri.toString());
        String cacheFilename = uriToCacheFilename(uri);
        File cacheFile;
        try {
            // A missing body file ends the lookup with null, which lets the WebView try the
            // request itself.
            cacheFile = StorageUtil.getCacheFileIfExists(cacheFilename, activity);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        InputStream uncached = new FileInputStream(cacheFile);

        File headerFile;
        try {
            headerFile = StorageUtil.getCacheFileIfExists(cacheFilename+".header", activity);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The body stream was already opened, so it is closed before giving up when the header
            // file is missing.
            uncached.close();
            return null;
        }
        ObjectInputStream responseHeaderStream = new ObjectInputStream(new FileInputStream(headerFile));

        try {
            Object responseHeaders = responseHeaderStream.readObject();
            responseHeaderStream.close();
            // The header file holds whatever saveResponse serialized; any other object type falls
            // through to closing the stream and returning null.
            if(responseHeaders instanceof ResponseHeader) {
                ResponseHeader responseHeader = (ResponseHeader)responseHeaders;
                Log.v(this.getClass().getName(), "Loading uri from cache: "+uri.toString());
                // The status is always reported as 200 "OK", since only 200 responses are cached;
                // the WebResourceResponse takes over the open body stream from here.
                return new WebResourceResponse(responseHeader.getMimeType(),
                        responseHeader.getEncoding(), 200, "OK", responseHeader, uncached);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        uncached.close();
        return null;
    }

    private WebResourceResponse getResponse(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.connect();
        try {
            WebResourceResponse resp = null;
            try{
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Map<String, List<String>> headerFields = con.getHeaderFields();
                    ResponseHeader headers = new ResponseHeader();
                    // Only the first value of each header name is kept, so repeated headers such
                    // as several Set-Cookie lines collapse to one.
                    for (String key : headerFields.keySet()) {
                        List<String> value = headerFields.get(key);
                        if (value != null && value.size() > 0) {
                            headers.put(key, value.get(0));
                        }
                    }
                    String mimeType = headers.getMimeType();
                    String encoding = headers.getEncoding();
                    // The body is read through url.openStream(), which opens its own connection
                    // rather than reading from con.
                    InputStream inputStream = new BufferedInputStream(url.openStream());
                    resp = new WebResourceResponse(mimeType, encoding, responseCode, "OK", headers, inputStream);
                }
            }catch(IOException e){
                e.printStackTrace();
            }
            // Stays null for any non-200 status or an IOException while reading the status and
            // headers.
            return resp;
        }finally {
            // Runs on every path, including the early null return.
            con.disconnect();
        }
    }

    private void saveResponse(WebResourceResponse response, Uri uri, Context context) throws IOException {
        String cacheFilename = uriToCacheFilename(uri);
        Log.v(this.getClass().getName(), "Caching file: "+cacheFilename);
        File cacheFile = StorageUtil.getCacheFileOrCreate(cacheFilename, context);
        InputStream in = response.getData();
        OutputStream out = new FileOutputStream(cacheFile);

        // The body is fully copied into the file, which consumes the response's data stream.
        StreamUtil.copyStream(in, out);
        in.close();
        out.close();

        File headerFile = StorageUtil.getCacheFileOrCreate(cacheFilename+".header", context);
        ObjectOutputStream headerStream = new ObjectOutputStream(new FileOutputStream(headerFile));
        // ResponseHeader is a HashMap and therefore serializable; loadCachedResponse reads this
        // object back with readObject.
        headerStream.writeObject(response.getResponseHeaders());
        headerStream.close();
    }

    private String uriToCacheFilename(Uri uri){
        StringBuilder filename = new StringBuilder();
        // The host is the first level and the query ends the name, so requests that differ only
        // in host or query are cached apart, e.g. "https://a.org/s.js?v=2" gives
        // "/a.org/s.js?v=2.cached".
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        // String.valueOf turns a missing host into the text "null" instead of throwing.
        segments.add(0, String.valueOf(uri.getHost()));
        for (String segment : segments) {
            // Dropping "." and ".." keeps a segment from naming the current or a parent directory
            // in the cache path.
            if (segment.equals(".") || segment.equals("..")) {
                continue;
            }
            filename.append('/').append(escapeSeparators(segment));
        }
        String path = uri.getPath();
        // The trailing slash keeps "/a/" and "/a" apart. For example, "https://a.org/tiles/3/4.png"
        // becomes "/a.org/tiles/3/4.png.cached".
        if (path != null && path.endsWith("/")) {
            filename.append('/');
        }
        if (uri.getEncodedQuery() != null) {
            // The encoded query is used, so characters such as "&" and "=" appear as sent.
            filename.append('?').append(escapeSeparators(uri.getEncodedQuery()));
        }
        return filename+".cached";
    }

    /**
     * Percent-encodes path separators, so a part of the URI stays one level of the file name.
     */
    private static String escapeSeparators(String part) {
        // For example, the segment "a/b" becomes "a%2Fb".
        return part.replace("/", "%2F").replace("\\", "%5C");
    }

    /**
     * Lookups use the exact key "Content-Type". For "text/html; charset=UTF-8", the MIME type is
     * "text/html" and the encoding is "UTF-8".
     */
    private static class ResponseHeader extends HashMap<String, String>{
         String getMimeType(){
            String type = this.get("Content-Type");
            if(type != null) {
                // Splitting ";" alone yields an empty array, which is why the length check returns
                // "" in that case.
                String[] typeParts = type.split(";");
                if(typeParts.length >= 1){
                    return typeParts[0];
                }else{
                    return "";
                }
            }
            return "";
        }
         String getEncoding(){
            String type = this.get("Content-Type");
            if(type != null) {
                String[] typeParts = type.split(";");
                if(typeParts.length >= 2){
                    // The prefix is removed regardless of case, so "Charset=utf-8" gives "utf-8";
                    // a Content-Type without a parameter, such as "image/png", gives "".
                    return typeParts[1].trim().replaceFirst("(?i)^charset=", "");
                }else{
                    return "";
                }
            }
            return "";
        }
    }
}
