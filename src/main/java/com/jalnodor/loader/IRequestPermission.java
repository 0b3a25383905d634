package com.jalnodor.loader;

/**
 * Permission request callback
 */
public interface IRequestPermission {
    /**
     * Callback for permission request
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
