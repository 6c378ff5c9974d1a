package de.dorvolix.dominik.metagermaps.util.androidUtil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests only the permissions not yet granted. The listener is notified once all of them are
 * held.
 */
public class PermissionRequester {

    /**
     * Results carrying any other code are ignored in onRequestPermissionsResult, so other
     * requesters in the same activity need different codes.
     */
    private final int PERMISSION_REQUEST_CODE = 0;
    private final Activity requestingActivity;
    private final PermissionsGrantedListener permissionsGrantedListener;

    public PermissionRequester(Activity requestingActivity, PermissionsGrantedListener permissionsGrantedListener) {
        this.requestingActivity = requestingActivity;
        this.permissionsGrantedListener = permissionsGrantedListener;
    }

    private List<String> getMissingPermissions(String[] permissions, Activity activity) {//checks for every permission if it is granted and collects the not granted permissions
        List<String> missingPermissions = new ArrayList<String>();
        for(String permission : permissions){
            int res = ActivityCompat.checkSelfPermission(activity, permission);
            if(!(res == PackageManager.PERMISSION_GRANTED)){
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    /**
     * With nothing missing, the listener fires at once and no system dialog is shown.
     */
    public void requirePermissions(String[] permissions, Activity activity) {
        List<String> missingPermissions = getMissingPermissions(permissions,activity);
        if(missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }else{
            permissionsGrantedListener.onAllPermissionsGranted();
        }
    }

    /**
     * Has to be forwarded from the activity's own callback. Any denial asks again for the still
     * missing permissions, unless one is denied for good, so the listener fires only after all
     * are granted. An empty result array counts as granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != PERMISSION_REQUEST_CODE){//if called by another requester
            return;
        }
        boolean denied = false;
        for(int result : grantResults){
            if(result == PackageManager.PERMISSION_DENIED){
                denied = true;
            }
        }

        if(denied){
            // A permission denied for good is answered at once without a dialog; asking again
            // would loop, so the request ends here.
            for (String permission : getMissingPermissions(permissions, requestingActivity)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requestingActivity, permission)) {
                    return;
                }
            }
            requirePermissions(permissions,requestingActivity);
        }else {
            permissionsGrantedListener.onAllPermissionsGranted();
        }

    }
}
