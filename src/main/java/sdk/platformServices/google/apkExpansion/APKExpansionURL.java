/*
 * Runs a Google Play license check that also supplies the APK expansion file URLs and names, and
 * walks the user through granting storage write permission, reporting both outcomes to native
 * code. Native code calls initialize with the public key, which creates the single instance and
 * starts an asynchronous check. The library answers through allow, dontAllow or applicationError,
 * and each answer is posted to the GL thread as onResult 0 or 1; after that, getUrl and getPath
 * read the policy the check filled. requestWritePermission starts a chain of UI-thread dialogs
 * that ends either in onWritePermissionResult(true) on the GL thread or in the process exiting.
 */
package sdk.platformServices.google.apkExpansion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.jalnodor.loader.IRequestPermission;
import com.jalnodor.loader.JalnodorLoaderActivity;

import java.util.Objects;
import java.util.Random;

/**
 * One instance is kept in the static field, and that same object is handed to the loader activity
 * as the permission-result callback.
 */
public class APKExpansionURL implements LicenseCheckerCallback, IRequestPermission
{
    private static APKExpansionURL instance;

    /**
     * Replaced on every initializeWithKey call; getUrl and getPath read it through the static
     * instance, so initialize must have run before they are called.
     */
    private APKExpansionPolicy policy;
    private Context context;

    /**
     * Creates the singleton only on the first call, but every call, repeats included, starts a new
     * license check with the given key.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static void initialize(String publicKey)
    {
        if (instance == null)
        {
            instance = new APKExpansionURL();
        }
        instance.initializeWithKey(publicKey);
    }

    /**
     * Receives 0 when the license check allowed access and 1 for a denial or an application error,
     * and is always called on the GL thread.
     */
    private static native void onResult(int result);

    public static void requestWritePermission()
    {
        showPermissionRequiredDialog();
    }

    /**
     * Only ever called with true in this class; the refusal paths end in further dialogs or in the
     * process exiting.
     */
    private static native void onWritePermissionResult(boolean result);

    /**
     * Returns 0 at once; the real outcome arrives later through allow, dontAllow or
     * applicationError.
     */
    public int initializeWithKey(String BASE64_PUBLIC_KEY)
    {
        // Placeholder salt values; one entry is randomized on every call.
        byte[] salt =
                new byte[]
                        {
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (new Random().nextInt() * -4), 0, 0, 0, 0, 0
                        };
        // The context comes from the loader activity's static instance, so that activity must
        // already exist when this runs.
        context = JalnodorLoaderActivity.instance;

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Construct the LicenseChecker with a policy, communicating with Google Play.
        policy = new APKExpansionPolicy(context, new AESObfuscator(salt, context.getPackageName(), deviceId));
        // The policy keeps the server response, including the expansion URLs and file names that
        // getUrl and getPath read later.
        LicenseChecker checker = new LicenseChecker(context, policy, BASE64_PUBLIC_KEY);
        checker.checkAccess(this);
        return 0;
    }

    /**
     * true selects index 0, the main expansion file, and false selects index 1, the patch file; a
     * missing entry comes back as an empty string instead of null, so no patch URL yields "".
     */
    public static String getUrl(boolean mainExtension)
    {
        if (mainExtension)
        {
            return Objects.toString(instance.policy.getExpansionURL(0), "");
        }
        else
        {
            return Objects.toString(instance.policy.getExpansionURL(1), "");
        }
    }

    /**
     * Ends with a slash so a file name can be appended directly, as getPath does.
     */
    public static String getObbFolder()
    {
        return JalnodorLoaderActivity.instance.getObbDir().getAbsolutePath() + "/";
    }

    /**
     * Joins the OBB folder with the policy's file name, using the same index choice as getUrl.
     */
    public static String getPath(boolean mainExtension)
    {
        String packagePath = getObbFolder();

        if (mainExtension)
        {
            return (packagePath + instance.policy.getExpansionFileName(0));
        }
        else
        {
            return (packagePath + instance.policy.getExpansionFileName(1));
        }
    }

    @Override
    public void allow(int reason)
    {
        // Every allow reason maps to 0; the reason code itself is not passed on.
        onStatusChanged(0);
    }

    /**
     * Native onResult is always invoked from the GL thread, whichever thread the license library
     * called back on.
     */
    private void onStatusChanged(final int result)
    {
        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                onResult(result);
            }
        });
    }

    @Override
    public void dontAllow(int reason)
    {
        // Denial and application error both map to 1, so native code cannot tell them apart; only
        // the log keeps the reason code.
        Log.d("APKExpansion", "dontAllow: " + reason);

        onStatusChanged(1);
    }

    @Override
    public void applicationError(int errorCode)
    {
        Log.d("APKExpansion", "applicationError: " + errorCode);
        onStatusChanged(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is read, matching the single permission requested; an empty
        // result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            permissionGranted();
        }
        else
        {
            // Android still allows a rationale when the user denied without choosing never ask
            // again, so a retry dialog is offered; otherwise the system prompt will not show again
            // and the user is sent to settings instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(JalnodorLoaderActivity.instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionWasNotGrantedDialog();
            }
            else
            {
                showPermissionAlwaysDenyDialog();
            }
        }
    }

    /**
     * Shown once the permission can no longer be requested from inside the app; the user either
     * closes the game or opens the app's system settings page.
     */
    private static void showPermissionAlwaysDenyDialog()
    {
        JalnodorLoaderActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(JalnodorLoaderActivity.instance);
                final AlertDialog dialog = builder.create();

                dialog.setTitle("Permission error");
                dialog.setMessage("You need to enable the Storage permission in order to play this game.");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close game", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                });
                // Dismissing with back or an outside touch also exits, so this dialog never lets
                // the game continue without the permission.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        System.exit(0);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", JalnodorLoaderActivity.instance.getPackageName(), null);
                        intent.setData(uri);

                        // The listener is registered before settings opens so the return is
                        // caught; request code 99 ties the result to this launch.
                        JalnodorLoaderActivity.instance.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener()
                        {
                            @Override
                            public boolean onActivityResult(int requestCode, int resultCode, Intent data)
                            {
                                // The permission is rechecked on return instead of reading
                                // resultCode, because the settings screen gives no grant result;
                                // if it is still denied, this dialog is shown again.
                                if (requestCode == 99)
                                {
                                    if (ContextCompat.checkSelfPermission(JalnodorLoaderActivity.instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                    {
                                        showPermissionAlwaysDenyDialog();
                                    }
                                    else
                                    {
                                        permissionGranted();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });

                        JalnodorLoaderActivity.instance.startActivityForResult(intent, 99);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shown while Android still allows asking again; Retry reissues the system request, whose
     * answer comes back to onRequestPermissionsResult.
     */
    private static void showPermissionWasNotGrantedDialog()
    {
        JalnodorLoaderActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(JalnodorLoaderActivity.instance);
                final AlertDialog dialog = builder.create();

                dialog.setTitle("Permission error");
                dialog.setMessage("You need to enable the Storage permission in order to play this game.");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close game", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        System.exit(0);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        JalnodorLoaderActivity.instance.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, instance);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Entry point of the permission flow; it runs on the UI thread because it may build a dialog.
     */
    private static void showPermissionRequiredDialog()
    {
        JalnodorLoaderActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // From Android 13 (TIRAMISU) on, or when write access is already granted, no
                // dialog appears and success is reported straight away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(JalnodorLoaderActivity.instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JalnodorLoaderActivity.instance);
                    final AlertDialog dialog = builder.create();
                    // The dialog cannot be cancelled, so OK, which triggers the system permission
                    // request, is the only way forward.
                    dialog.setCancelable(false);
                    dialog.setTitle("Permission required");
                    dialog.setMessage("In order to play the game, you need to enable the Storage permission. Without access to the device's storage, the game can't be played.");
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The static instance receives the permission result, so initialize
                            // must have created it before this runs.
                            JalnodorLoaderActivity.instance.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, instance);
                        }
                    });

                    dialog.show();
                }
                else
                {
                    permissionGranted();
                }
            }
        });
    }

    /**
     * Reports the permission to native code, posted to the GL thread in the same way as onResult.
     */
    private static void permissionGranted()
    {
        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                onWritePermissionResult(true);
            }
        });
    }
}
