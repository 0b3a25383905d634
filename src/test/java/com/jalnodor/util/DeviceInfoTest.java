/*
 * Tests DeviceInfo and StoreInfo with values set on Robolectric shadows: build brand and model,
 * total memory, ANDROID_ID and the installer package. The device id tests show that a new activity
 * reads the stored id instead of deriving a new one from the current ANDROID_ID. DeviceUuidFactory
 * keeps that id in the app's preferences.
 */
package com.jalnodor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import com.jalnodor.AppTestBase;
import com.jalnodor.mmgame.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceInfoTest extends AppTestBase {

    @Test
    public void deviceFactsAreReported() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Rock 1");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes are 4096 MiB; the extra 1000 bytes are under one MiB and do not change
        // the result.
        memory.totalMem = 4294967296L + 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(android.os.Build.VERSION.RELEASE, DeviceInfo.getOsVersion());
        assertEquals("Acme Rock 1", DeviceInfo.getDeviceDescription());
        assertEquals(4096, DeviceInfo.getRAMTotal());
        assertEquals(Runtime.getRuntime().availableProcessors(), DeviceInfo.getCPUCoresNum());
        int frequency = DeviceInfo.getCPUFrequency();
        // The frequency is expected from the cpu0 max-frequency file, and -1 where that file
        // cannot be read.
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").canRead()) {
            assertTrue(frequency > 0);
        } else {
            assertEquals(-1, frequency);
        }
    }

    @Test
    public void deviceIdComesFromAndroidIdAndOutlivesARestart() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String id = DeviceInfo.getDeviceID();
        // The id is the name-based UUID of the UTF-8 bytes of ANDROID_ID.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString(), id);
        controller.pause().stop().destroy();
        // After a restart with a changed ANDROID_ID, the new activity still gets the first id,
        // because the stored value is found before ANDROID_ID is read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(id, DeviceInfo.getDeviceID());
    }

    @Test
    public void withoutAndroidIdTheDeviceIdIsMadeOnce() {
        // With no ANDROID_ID, a random UUID is made once and stored, so two calls agree and the id
        // parses back unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String id = DeviceInfo.getDeviceID();
        assertEquals(id, DeviceInfo.getDeviceID());
        assertEquals(id, UUID.fromString(id).toString());
    }

    @Test
    public void storeIsTakenFromTheInstallerAndPackageName() {
        assertFalse(StoreInfo.isAmazonStore());
        // The store answer follows the installer recorded for this app's package, and setting a
        // different installer turns it off again.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        assertTrue(StoreInfo.isAmazonStore());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertFalse(StoreInfo.isAmazonStore());
        assertFalse(StoreInfo.isHuaweiStore());
    }
}
