package com.jalnodor.loader;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Compatibilize access to some activities methods depending of the API level
 */
public class CompatibleActivity extends AppCompatActivity {

    /**
     * Holds the last permission request callback
     */
    private IRequestPermission _requestPermissionCallback = null;

    /**
     * Runtime dangerous permissions request.<br>
     *
     * @param permission the dangerous permission to be requested
     * @param callback receives the request result
     */
    public void requestPermission(String permission, IRequestPermission callback) {
        // Only one callback is held. A second request before the first result replaces it, and
        // every request uses code 1.
        _requestPermissionCallback = callback;
        ApiCompatHelper.requestPermissions(this, new String[]{permission}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        notifyPermissionCheckResult(requestCode, permissions, grantResults);
    }

    /**
     * Executes _requestPermissionCallback callback
     */
    private void notifyPermissionCheckResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are dropped when no callback is set. The callback stays set after it runs.
        if (_requestPermissionCallback != null) {
            _requestPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
