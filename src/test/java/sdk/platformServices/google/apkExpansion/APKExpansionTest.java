/*
 * Tests APKExpansionURL, which native starts through its private initialize(key). Here the licence
 * check reports onResult 1, paths come from the OBB folder, and the write permission goes through
 * the activity's permission flow. A denial shows a "Permission error" dialog that offers Retry
 * when the rationale should be shown and Settings otherwise. A later grant by either route reports
 * onWritePermissionResult true. calls() idles the main looper before reading the log, so queued
 * dialog and callback work is done.
 */
package sdk.platformServices.google.apkExpansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnodor.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class APKExpansionTest extends AppTestBase {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private List<String> calls() {
        shadowOf(Looper.getMainLooper()).idle();
        return callsAfterStart();
    }

    /** What the native game calls first: the private initialize(key). */
    private static void initialize(String key) {
        // Reflection is needed because initialize is private.
        ReflectionHelpers.callStaticMethod(APKExpansionURL.class, "initialize", ReflectionHelpers.ClassParameter.from(String.class, key));
    }

    @Test
    public void licenceCheckIsRefusedAndPathsComeFromTheObbFolder() {
        initialize("MIIBIjANBgkq");
        assertEquals(List.of("onResult 1"), calls());
        ShadowEnvironment.addExternalDir("sdcard");
        String obb = activity.getObbDir().getAbsolutePath() + "/";
        assertEquals(obb, APKExpansionURL.getObbFolder());
        assertEquals("", APKExpansionURL.getUrl(true));
        assertEquals(obb + "null", APKExpansionURL.getPath(false));
        // Here the request reports true with no dialog shown.
        APKExpansionURL.requestWritePermission();
        assertEquals(List.of("onResult 1", "onWritePermissionResult true"), calls());
    }

    /** Asks for the write permission as the "Permission required" dialog does, and denies it. */
    private AlertDialog deny(boolean rationale) {
        initialize("key");
        // The rationale flag picks which button the error dialog offers. The static instance is
        // passed as the callback, and the denial comes back by hand with request code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, rationale);
        activity.requestPermission(WRITE, ReflectionHelpers.getStaticField(APKExpansionURL.class, "instance"));
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void deniedWithRationaleRetriesTheRequest() {
        AlertDialog dialog = deny(true);
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Retry makes a new request record for the same permission, and nothing is reported until
        // the grant arrives.
        assertNotSame(first, again);
        assertEquals(WRITE, again.requestedPermissions[0]);
        assertFalse(calls().contains("onWritePermissionResult true"));
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("onResult 1", "onWritePermissionResult true"), calls());
    }

    @Test
    public void deniedForGoodOpensSettingsAndGrantedThereIsReported() {
        AlertDialog dialog = deny(false);
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Settings opens this package's app-details screen with request code 99.
        assertEquals(99, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The permission is granted before the settings result returns, so handling that result
        // reports true.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        shadowOf(activity).receiveResult(settings.intent, 0, new Intent());
        assertEquals(List.of("onResult 1", "onWritePermissionResult true"), calls());
    }
}
