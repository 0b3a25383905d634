/*
 * Reports device facts: an id from DeviceUuidFactory, the OS release, brand and model, the highest
 * CPU max frequency across cores in MHz, and total RAM in MiB. The file-reading helpers start from
 * -1 and keep it when the read throws an IOException. getDeviceID and getRAMTotal read
 * JalnodorLoaderActivity.instance directly.
 */
package com.jalnodor.util;

import android.app.ActivityManager;
import android.content.Context;

import com.jalnodor.loader.JalnodorLoaderActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceInfo {

    public static String getDeviceID(){
        final Context app = JalnodorLoaderActivity.instance.getApplicationContext();
        DeviceUuidFactory f = new DeviceUuidFactory(app);
        return f.getDeviceUuid().toString();
    }
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    public static String getDeviceDescription(){
        return android.os.Build.BRAND + " " + android.os.Build.MODEL;
    }
    public static int  getCPUFrequency(){
        int cpuMaxFreq=-1;
        try {
            // The per-core loop runs over indices 0 up to the processor count reported by the
            // runtime.
            int coreNums = getCPUCoresNum();
            if ( coreNums > 0) {
                for (int i=0;i<coreNums;i++){
                    RandomAccessFile cpuInfoFile = new RandomAccessFile("/sys/devices/system/cpu/cpu"+i+"/cpufreq/cpuinfo_max_freq", "r");
                    String line = cpuInfoFile.readLine();
                    cpuInfoFile.close();
                    // sysfs gives kHz, so dividing by 1000 turns 1800000 into 1800 MHz. An
                    // IOException on any core ends the loop, and the method returns the largest
                    // value found so far, or -1.
                    int cpuFreq = Integer.parseInt(line)/1000;
                    if (cpuFreq > cpuMaxFreq ) {
                        cpuMaxFreq = cpuFreq;
                    }
                }
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return cpuMaxFreq;
    }
    public static int  getRAMTotal(){
        ActivityManager actManager = (ActivityManager) JalnodorLoaderActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes. Dividing by 1048576 (1024 × 1024) gives MiB, so 4294967296 becomes
        // 4096.
        return (int)(memInfo.totalMem / 1048576L);
    }
    // reads the total memory (in kB) from the first line of /proc/meminfo
    private static int getTotalRamOldPhones(){
        int totalRam=-1;
        try {
            RandomAccessFile memInfoFile = new RandomAccessFile("/proc/meminfo", "r");
            String line = memInfoFile.readLine();
            // The loop keeps the last run of digits on the line. For "MemTotal: 3915776 kB",
            // dividing 3915776 by 1024 gives 3824 MiB.
            Matcher matcher = Pattern.compile("(\\d+)").matcher(line);
            String value = "";
            while (matcher.find()) {
                value = matcher.group(1);
            }
            totalRam = (int)(Double.parseDouble(value) / 1024.0);
            memInfoFile.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return totalRam;
    }
    public static int getCPUCoresNum(){
        return Runtime.getRuntime().availableProcessors();
    }
    /**
     * Counts entries named "cpu" plus digits, such as cpu0 to cpu7 (8 entries), and skips names
     * like cpufreq. Any exception gives 1.
     */
    private static int getCPUCoresNumOldPhones(){
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File file) {
                    if (Pattern.matches("cpu[0-9]+", file.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            return new File("/sys/devices/system/cpu/").listFiles(new CpuFilter()).length;
        }
        catch (Exception e){
            return 1;
        }
    }
}
