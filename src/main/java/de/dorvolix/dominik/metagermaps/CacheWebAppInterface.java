/*
 * Lets the map page's JavaScript call into the app: it can report that a page finished, which is
 * passed to the static file cache loader, and it can read the installed version code.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

class CacheWebAppInterface {
    private final StaticFileCacheLoader staticFileCacheLoader;
    private final Context context;

    public CacheWebAppInterface(StaticFileCacheLoader staticFileCacheLoader, Context context) {
        this.staticFileCacheLoader = staticFileCacheLoader;
        this.context = context;
    }

    @JavascriptInterface
    public void pageFinished() {
        staticFileCacheLoader.pageFinished();
    }
    @JavascriptInterface
    public int getVersionCode(){
        // Stays 0 when the package manager cannot find the app's own package, so the page gets 0
        // instead of an exception.
        int version = 0;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return version;
    }
}
