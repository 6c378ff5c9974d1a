/*
 * The app's start under Robolectric, as the README's start command runs it: the stand-in server
 * of stubs/ serves the folder given by -Dsite (default stubs/site), the launcher
 * StaticFileCacheLoader caches the page's files and MainActivity then shows the page.
 */
package de.dorvolix.dominik.metagermaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PageHost;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Starts the launcher and hosts its page; returns the intent it then starts. */
    static Intent startLoader() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Robolectric records started activities for the whole app; older ones go first.
        }
        final StaticFileCacheLoader loader = Robolectric.buildActivity(StaticFileCacheLoader.class).setup().get();
        final WebView view = loader.findViewById(R.id.webviewCache);
        PageHost.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null
                || "https://mapserver.example".equals(shadowOf(view).getLastLoadedUrl()));
        if (shadowOf(loader).peekNextStartedActivity() == null) {
            PageHost.host(view);
        }
        PageHost.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
        return shadowOf(loader).getNextStartedActivity();
    }

    /** Starts MainActivity from the intent with the user's permissions granted and hosts its page. */
    static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        PageHost.host((WebView) main.get().findViewById(R.id.webview));
        return main;
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File(System.getProperty("site", "stubs/site")), 0);
        StubServer.redirectHttps(server.getPort());
        Intent intent = startLoader();
        File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "static_files");
        System.out.println("Files cached in " + cache + ": " + cache.list().length);
        System.out.println("Started: " + intent.getComponent().getClassName());
        MainActivity main = startMain(intent).get();
        WebView view = main.findViewById(R.id.webview);
        System.out.println("Page loaded in MainActivity: " + shadowOf(view).getLastLoadedUrl());
        server.stop();
    }
}
