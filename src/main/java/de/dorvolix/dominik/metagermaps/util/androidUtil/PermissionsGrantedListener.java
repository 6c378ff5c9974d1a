/*
 * Callback that PermissionRequester calls once no requested permission remains denied.
 */
package de.dorvolix.dominik.metagermaps.util.androidUtil;

public interface PermissionsGrantedListener {
    void onAllPermissionsGranted();
}
