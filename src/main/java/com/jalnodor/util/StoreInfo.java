/*
 * Guesses the install source from package names. Amazon is detected from the installer package,
 * and Huawei from the app's own package name. Both methods read JalnodorLoaderActivity.instance
 * and print what they find to standard output.
 */
package com.jalnodor.util;

import android.content.pm.PackageManager;

import com.jalnodor.loader.JalnodorLoaderActivity;

public class StoreInfo {
    public static boolean isAmazonStore() {
        JalnodorLoaderActivity activity = JalnodorLoaderActivity.instance;
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        System.out.println("package name: " + packageName);
        // null when the system records no installer for the app.
        String installerPackage = packageManager.getInstallerPackageName(packageName);
        if (installerPackage != null) {
            System.out.println("Installer package " + installerPackage);
            return installerPackage.contains("amazon");
        }
        else {
            System.out.println("Installer package null");
            // With no installer recorded, the result depends on the text of the PackageManager
            // object's toString.
            return packageManager.toString().startsWith("amazon");
        }
    }
    public static boolean isHuaweiStore() {
        JalnodorLoaderActivity activity = JalnodorLoaderActivity.instance;
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        System.out.println("package name: " + packageName);
        // Only the app's own package name is checked here, not the installer.
        return packageName.contains("huawei");
    }
}
