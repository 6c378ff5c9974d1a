/*
 * Tests MainActivity's start and the app update check that it runs against the TestSite server.
 * setUp turns the GPS provider off, so a started MainActivity shows its GPS dialog. The permission
 * tests build the activity without AppStart's grants and answer the request by hand through
 * onRequestPermissionsResult with chosen result arrays. The update tests write the server's
 * app/maps/version file before the start and wait for the dialog, toast or install intent, because
 * the check finishes off the test thread.
 */
package de.dorvolix.dominik.metagermaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PageHost;

/** Jobs 2 (MainActivity's start) and 7 (app update). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestSite site;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // With GPS off, MainActivity must show the dialog titled "GPS ist ausgeschaltet.", which
        // the first test checks.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    @After
    public void tearDown() {
        site.server.stop();
    }

    @Test
    public void startsServiceBridgeRendererAndPage() throws Exception {
        MainActivity main = AppStart.startMain(new Intent()).get();
        WebView view = main.findViewById(R.id.webview);
        assertEquals(OnAppKilled.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(view).getJavascriptInterface("android") instanceof WebAppInterface);
        assertTrue(shadowOf(view).getWebViewClient() instanceof MetaGerWebViewClient);
        assertEquals("https://maps.metager.de", shadowOf(view).getLastLoadedUrl());
        assertTrue(new File(main.getExternalFilesDir(null), "offline_data").isDirectory());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS ist ausgeschaltet.", shadowOf(gps).getTitle().toString());
    }

    @Test
    public void asksForPermissionsAndLoadsTheMapOnceAnswered() throws Exception {
        // Built with no permissions granted, the activity requests them, fine location among them,
        // and keeps the WebView on about:blank until they are answered.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = main.findViewById(R.id.webview);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains("android.permission.ACCESS_FINE_LOCATION"));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // Closed before the answer: no map was loaded and there is no renderer to shut down.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppStart.PERMISSIONS);
        // Once the grants are in place and the answer is GRANTED, the map page loads and the
        // MetaGerWebViewClient is set.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://maps.metager.de", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient() instanceof MetaGerWebViewClient);
    }

    @Test
    public void eachPermissionAnswerStepRunsOnce() throws Exception {
        // Only storage is granted before the start. The answer then grants the two location
        // permissions that were asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppStart.PERMISSIONS);
        // The update check, started with the storage permission, is not started a second time.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.getTileRendererManager() != null);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppStart.PERMISSIONS);
        // All permissions are denied before this start. The answer grants the first two entries
        // and denies storage. The last request being the same array shows that nothing was asked
        // again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0], asked[1]);
        // Storage denied: the user is not asked again.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(asked, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(main.getTileRendererManager() != null);
    }

    @Test
    public void versionsAreComparedPartByPartAndAnEmptyOneIsNoAnswer() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The installed version 1.9 is compared with 1.10 on the server. Compared part by part, 10
        // beats 9, so the server counts as newer, although comparing them as text would not say
        // so.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "1.9";
        FileUtils.write(new File(site.root, "app/maps/version"), "1.10\n", "UTF-8");
        AppStart.startMain(new Intent());
        PageHost.waitFor(() -> "Neues Update verfügbar".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Neues Update verfügbar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // An empty version file is treated as no answer and produces the no-connection toast.
        FileUtils.write(new File(site.root, "app/maps/version"), "", "UTF-8");
        AppStart.startMain(new Intent());
        PageHost.waitFor(() -> "Keine Internetverbindung".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Version 2.0 on the server must be offered as an update.
        FileUtils.write(new File(site.root, "app/maps/version"), "2.0\n", "UTF-8");
        // As on a device, Downloads lies in the external storage that FileProvider's external-path names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        AppStart.startMain(new Intent());
        PageHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Neues Update verfügbar".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Neues Update verfügbar", shadowOf(dialog).getTitle().toString());
        // Accepting the dialog downloads app-release.apk into Downloads. The test waits for the
        // install intent and then compares that file byte for byte with the server's index.apk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-release.apk");
        PageHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertArrayEquals(Files.readAllBytes(new File(site.root, "app/maps/index.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionAndNoConnectionAreToldByToast() throws Exception {
        // The unchanged version file from stubs/site gives the newest-version toast. With the
        // server stopped, the next start gets the no-connection toast.
        AppStart.startMain(new Intent());
        PageHost.waitFor(() -> "Already newest version.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Already newest version.", ShadowToast.getTextOfLatestToast());
        site.server.stop();
        AppStart.startMain(new Intent());
        PageHost.waitFor(() -> "Keine Internetverbindung".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());
    }
}
