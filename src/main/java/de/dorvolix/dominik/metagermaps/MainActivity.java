package de.dorvolix.dominik.metagermaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements AsyncResponse {

    // Class that takes care about checking for updates
    private UpdateChecker updateChecker = new UpdateChecker();
    // Variables about Permissions
    private boolean accessCoarseLocation = false;
    private boolean accessFineLocation = false;
    private boolean accessExternalStorage = false;
    private boolean permissionsRequested = false;
    private TileRendererManager tileRendererManager;
    private WebView mapsView;
    private WebView mapsViewCache;

    private WebAppInterface webInterface;
    public WebAppInterface getWebInterface() {
        return webInterface;
    }
    private StaticFilesClient mapsViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Service that cleans up when the task is removed
        startService(new Intent(getBaseContext(), OnAppKilled.class));
        setContentView(R.layout.activity_main);

        // The Layout postulates an instance of a WebView to be found here. So we just assign it
        mapsView = findViewById(R.id.webview);
        mapsView.loadUrl("about:blank");
        mapsView.clearHistory();
        mapsView.clearCache(true);
        mapsView.resumeTimers();
        // And apply the necessary settings to access the maps website

        WebSettings webSettings = mapsView.getSettings();

        // necessary for the map to work properly
        webSettings.setJavaScriptEnabled(true);
        // necessary for location services in the map
        webSettings.setGeolocationEnabled(true);

        // Disablieren von Caches
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(false);
        // necessary for maps to work
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // We add the webInterface to WebView utlizing the name "android"
        webInterface = new WebAppInterface(this, getWindow(), this);
        mapsView.addJavascriptInterface(webInterface, "android");
        if (savedInstanceState == null) {
            mapsView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("MyApplication", consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    return super.onConsoleMessage(consoleMessage);
                }

                //important for location services
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Always grant permission since the app itself requires location
                    // permission and the user has therefore already granted it
                    callback.invoke(origin, true, false);
                }

            });

            // The result of the update check gets delivered to processFinish
            updateChecker.delegate = this;
            // Checks for Permissions and loads the map if nothing had to be requested
            if(checkForPermissions()){
                loadMap();
            }
            // if the App was not installed from a store, check for an Update
            if (accessExternalStorage) {
                checkForUpdates();
            }
            // when the App has access to the Location Services
            // and GPS is deactivated, the user is asked to activate it
            if (accessCoarseLocation || accessFineLocation) {
                checkForGPS();
            }
        }
    }

    private void loadMap(){
        try {
            tileRendererManager = new TileRendererManager(getApplicationContext(), getApplication());
            webInterface.cleanUpDownloadDir();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
        noCacheHeaders.put("Pragma", "no-cache");
        noCacheHeaders.put("Cache-Control", "no-cache");
        caching = true;
        mapsView.setWebViewClient(new MetaGerWebViewClient(mapsView, tileRendererManager, getApplicationContext()));
        mapsView.loadUrl("https://maps.metager.de", noCacheHeaders);
    }

    @Override
    protected void onDestroy() {
        System.out.println("Destroying");
        Downloader downloader = webInterface.getDownloader();
        if(downloader != null) {
            downloader.stopImmediately();
        }
        // Without loadMap, e.g. while the permission prompt is still open, there is no renderer.
        if (tileRendererManager != null) {
            tileRendererManager.getTileRenderer().shutdown();
        }
        super.onDestroy();
    }

    public void startWebView() {
    }

    public void destroyWebView() {
        Log.d("Maps", "Destroying");
        // Tears the WebView down completely
        mapsView.removeAllViews();
        mapsView.clearHistory();
        mapsView.clearCache(true);
        mapsView.loadUrl("about:blank");
        mapsView.onPause();
        mapsView.removeAllViews();
        mapsView.destroyDrawingCache();
        mapsView.pauseTimers();
        mapsView.destroy();
        mapsView = null;
    }

    private boolean checkForPermissions() {
        boolean permissionsGranted = true;
        accessCoarseLocation = false;
        accessFineLocation = false;
        accessExternalStorage = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // This block uses Reflection to check if the necessary Permissions were granted
                // Except Permissions can always be revoced
                Method methodCheckPermission = Activity.class.getMethod("checkSelfPermission", String.class);
                Object resultObj;
                int result;
                resultObj = methodCheckPermission.invoke(this, "android.permission.ACCESS_COARSE_LOCATION");
                result = Integer.parseInt(resultObj.toString());
                if (result == PackageManager.PERMISSION_GRANTED) {
                    accessCoarseLocation = true;
                }
                resultObj = methodCheckPermission.invoke(this, "android.permission.ACCESS_FINE_LOCATION");
                result = Integer.parseInt(resultObj.toString());
                if (result == PackageManager.PERMISSION_GRANTED) {
                    accessFineLocation = true;
                }
                if (!accessExternalStorage && getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName()) == null) {
                    resultObj = methodCheckPermission.invoke(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                    result = Integer.parseInt(resultObj.toString());
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        accessExternalStorage = true;
                    }
                }

            } catch (java.lang.Exception e) {

            }
            // Asked once: the answer's recheck asks again for nothing the user has just denied.
            if ((!accessCoarseLocation || !accessFineLocation || !accessExternalStorage) && !permissionsRequested) {
                try {
                    ArrayList<String> permissionsToRequest = new ArrayList<String>();
                    if (!accessCoarseLocation)
                        permissionsToRequest.add("android.permission.ACCESS_COARSE_LOCATION");
                    if (!accessFineLocation)
                        permissionsToRequest.add("android.permission.ACCESS_FINE_LOCATION");
                    // The storage permission is only requested when the App wasnt installed from a store
                    if ((!accessExternalStorage && getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName()) == null))
                        permissionsToRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    if (permissionsToRequest.size() != 0) {
                        String[] permissions = new String[permissionsToRequest.size()];
                        permissions = permissionsToRequest.toArray(permissions);
                        Method methodRequestPermission = Activity.class.getMethod("requestPermissions", String[].class, int.class);
                        methodRequestPermission.invoke(this, permissions, 1);
                        permissionsRequested = true;
                        permissionsGranted = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    permissionsGranted = false;
                }
            }

        }else{
            accessCoarseLocation = true;
            accessFineLocation = true;
            if (getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName()) == null)
                accessExternalStorage = true;
        }
        return permissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if  (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
            checkForPermissions();
            if (accessExternalStorage){
                checkForUpdates();
            }
            if (accessCoarseLocation || accessFineLocation){
                checkForGPS();
            }
            mapsView.loadUrl("https://maps.metager.de/map");
        }
        loadMap();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("Maps", "Saving Instance State");
        mapsView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("Maps", "Restoring Instance State");
        mapsView.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Method that is called when the Configuration changes, probably due to orientation Changes
        // Here it is not further used
        super.onConfigurationChanged(newConfig);
    }

    private void checkForGPS() {
        // Checks if GPS is turned on and if not offers to take you to the settings
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled || !networkEnabled) {
            // notify user
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS ist ausgeschaltet.");
            builder.setMessage("Viele Dienste dieser App verwenden deinen aktuellen Standort, um z.B. Suchergebnisse in deiner Nähe zu finden, oder eine Schritt-für-Schritt Navigation zur Verfügung zu stellen.");
            builder.setPositiveButton("GPS jetzt einschalten", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            builder.setNegativeButton("App eingeschränkt nutzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private void checkForUpdates(){
        Toast.makeText(getApplicationContext(), "Checking for Updates", Toast.LENGTH_SHORT).show();
        String version;
        try{
            version = this.getPackageManager().getPackageInfo(this.getApplicationInfo().packageName, 0).versionName;
        }catch(PackageManager.NameNotFoundException e){
            return;
        }
        // The task runs once; a second permission answer finds it started already.
        if (updateChecker.getStatus() == AsyncTask.Status.PENDING) {
            updateChecker.execute("https://metager.de/app/maps/version", version);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mapsView.canGoBack()) {
            mapsView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void processFinish(Boolean newerVersionExists){
        // Result of the update check: null means no connection,
        // true shows a dialog that asks if the user wants to install the update
        // and if so the UpdateApplication task gets started
        if(newerVersionExists == null){
            Toast.makeText(getApplicationContext(), "Keine Internetverbindung", Toast.LENGTH_SHORT).show();
        }else if(newerVersionExists){
            AlertDialog.Builder updateMessage = new AlertDialog.Builder(this).
                    setTitle("Neues Update verfügbar").
                    setPositiveButton("Installieren", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateApplication updater = new UpdateApplication(getApplicationContext());
                            updater.execute("https://metager.de/app/maps");
                        }
                    }).
                    setNegativeButton("Beenden", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).
                    setCancelable(false);
            updateMessage.show();
        }else{
            Toast.makeText(getApplicationContext(), "Already newest version.", Toast.LENGTH_SHORT).show();
        }
    }
    private boolean tryOnline = true;
    private boolean caching = false;
    private TileCache tileCache = null;

    public void reloadMapFiles() {
        tileRendererManager.reloadAreas();
    }

    public TileRendererManager getTileRendererManager() {
        return tileRendererManager;
    }
}
