/*
 * Routes every WebView resource request. Vector tile URLs and font glyph URLs go to MapCache, and
 * all other URLs go to WebCache. A null answer from any branch lets the WebView fetch the resource
 * itself.
 */
package de.dorvolix.dominik.metagermaps.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.regex.Pattern;

public class MapsWebViewClient extends WebViewClient {

    private WebCache webCache;
    private MapCache mapCache;

    public MapsWebViewClient(Activity applicationContext) throws IOException {
        this.webCache = new WebCache(applicationContext);
        this.mapCache = new MapCache(applicationContext);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri pathUri = request.getUrl();

        // Pattern.matches must match the whole URL string, so query strings or extra suffixes skip
        // the offline path; ".../data/v3/14/8800/5370.pbf" matches.
        if(Pattern.matches(".*/data/v\\d+/\\d+/\\d+/\\d+\\.pbf", pathUri.toString())) {//use offline cache
            return this.mapCache.load(pathUri);
        }else if(Pattern.matches(".*/fonts/[^/]+/\\d+-\\d+\\.pbf", pathUri.toString())){
            return this.mapCache.loadFont(pathUri);
        }

        try {
            return webCache.load(pathUri,view);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives outside code the base class answer for a request, bypassing the routing above.
     */
    public WebResourceResponse load(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view,request);
    }
}
