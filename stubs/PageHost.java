/*
 * Stand-in for the WebView's page engine, which Robolectric does not have: it loads the URL the
 * app last gave the WebView through the app's own WebViewClient, then every src/href the page
 * names, tells the client the page is finished, and makes the no-argument calls android.x() that
 * the page's script makes to the app's "android" bridge
 * where the method is a @JavascriptInterface. It runs no other script.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class PageHost {
    /** Loads the WebView's current page with its files; returns the page's text. */
    public static String host(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = new String(fetch(view, client, url), "UTF-8");
        Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(page);
        while (m.find()) {
            fetch(view, client, new URL(new URL(url), m.group(1)).toString());
        }
        client.onPageFinished(view, url);
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        Matcher call = Pattern.compile("android\\.(\\w+)\\(\\)").matcher(page);
        while (call.find()) {
            try {
                Method method = bridge.getClass().getMethod(call.group(1));
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    method.setAccessible(true);
                    method.invoke(bridge);
                }
            } catch (NoSuchMethodException e) {
                // A page engine reports this to the page's console only.
            }
        }
        return page;
    }

    /** Asks the client for one URL as the page engine would; returns the body it answers. */
    public static byte[] fetch(WebView view, WebViewClient client, final String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        InputStream data = response == null ? null : response.getData();
        return data == null ? new byte[0] : IOUtils.toByteArray(data);
    }

    /** Runs the main looper until done answers true, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
