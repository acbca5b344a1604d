/*
 * Encodes device capabilities as bit masks. Static tables map Android system feature names, ABIs,
 * GPU names, screen sizes and density strings to single-bit long values, and the helper methods OR
 * together the bits for whatever names they are given. The feature masks query the package manager
 * through JHubApp.me, so they only work once the application has been created. Names missing from
 * a table add nothing, and repeated names set the same bit again, so duplicates never change a
 * result.
 */
package net.melsafen.jhub;

import android.content.pm.FeatureInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.download.logging.LoggerFactory;

public class DeviceCapabilities {

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ApkHash");
    /**
     * Each value here is a distinct power of two, running from 1 up to 2^62, so every flag fits in
     * a signed long without touching the sign bit. The value 2 is not assigned in this map.
     */
    public static HashMap<String, Long> featureFlags = new HashMap<>();
    /**
     * This map also holds Vulkan entries, whose feature names start with android.hardware. Only a
     * feature's presence counts, not the version or level the system reports for it.
     */
    public static HashMap<String, Long> softwareFeatureFlags = new HashMap<>();
    /**
     * Both arm64 and arm64-v8a have their own bit, so a device reporting both sets 48.
     */
    public static HashMap<String, Long> abiFlags = new HashMap<>();
    public static HashMap<String, Long> screenSizeFlags = new HashMap<>();
    public static HashMap<String, Long> densityFlags = new HashMap<>();
    public static HashMap<String, Long> gpuFlags = new HashMap<>();

    static {
        featureFlags.put("android.hardware.audio.low_latency", 1L);
        featureFlags.put("android.hardware.bluetooth", 4L);
        featureFlags.put("android.hardware.camera", 8L);
        featureFlags.put("android.hardware.camera.autofocus", 16L);
        featureFlags.put("android.hardware.camera.flash", 32L);
        featureFlags.put("android.hardware.camera.front", 64L);
        featureFlags.put("android.hardware.location", 128L);
        featureFlags.put("android.hardware.location.network", 256L);
        featureFlags.put("android.hardware.location.gps", 512L);
        featureFlags.put("android.hardware.microphone", 1024L);
        featureFlags.put("android.hardware.nfc", 2048L);
        featureFlags.put("android.hardware.sensor.accelerometer", 4096L);
        featureFlags.put("android.hardware.sensor.barometer", 8192L);
        featureFlags.put("android.hardware.sensor.compass", 16384L);
        featureFlags.put("android.hardware.sensor.gyroscope", 32768L);
        featureFlags.put("android.hardware.sensor.light", 65536L);
        featureFlags.put("android.hardware.sensor.proximity", 131072L);
        featureFlags.put("android.hardware.screen.landscape", 262144L);
        featureFlags.put("android.hardware.screen.portrait", 524288L);
        featureFlags.put("android.hardware.telephony", 1048576L);
        featureFlags.put("android.hardware.telephony.cdma", 2097152L);
        featureFlags.put("android.hardware.telephony.gsm", 4194304L);
        featureFlags.put("android.hardware.type.television", 8388608L);
        featureFlags.put("android.hardware.faketouch", 16777216L);
        featureFlags.put("android.hardware.faketouch.multitouch.distinct", 33554432L);
        featureFlags.put("android.hardware.faketouch.multitouch.jazzhand", 67108864L);
        featureFlags.put("android.hardware.touchscreen", 134217728L);
        featureFlags.put("android.hardware.touchscreen.multitouch", 268435456L);
        featureFlags.put("android.hardware.touchscreen.multitouch.distinct", 536870912L);
        featureFlags.put("android.hardware.touchscreen.multitouch.jazzhand", 1073741824L);
        featureFlags.put("android.hardware.usb.host", 2147483648L);
        featureFlags.put("android.hardware.usb.accessory", 4294967296L);
        featureFlags.put("android.hardware.wifi", 8589934592L);
        featureFlags.put("android.software.live_wallpaper", 17179869184L);
        featureFlags.put("android.software.sip", 34359738368L);
        featureFlags.put("android.software.sip.voip", 68719476736L);
        featureFlags.put("android.hardware.audio.output", 137438953472L);
        featureFlags.put("android.hardware.audio.pro", 274877906944L);
        featureFlags.put("android.hardware.bluetooth_le", 549755813888L);
        featureFlags.put("android.hardware.camera.any", 1099511627776L);
        featureFlags.put("android.hardware.camera.capability.manual_post_processing", 2199023255552L);
        featureFlags.put("android.hardware.camera.capability.manual_sensor", 4398046511104L);
        featureFlags.put("android.hardware.camera.capability.raw", 8796093022208L);
        featureFlags.put("android.hardware.camera.external", 17592186044416L);
        featureFlags.put("android.hardware.camera.level.full", 35184372088832L);
        featureFlags.put("android.hardware.type.automotive", 70368744177664L);
        featureFlags.put("android.hardware.type.watch", 140737488355328L);
        featureFlags.put("android.hardware.fingerprint", 281474976710656L);
        featureFlags.put("android.hardware.gamepad", 562949953421312L);
        featureFlags.put("android.hardware.consumerir", 1125899906842624L);
        featureFlags.put("android.hardware.nfc.hce", 2251799813685248L);
        featureFlags.put("android.hardware.opengles.aep", 4503599627370496L);
        featureFlags.put("android.hardware.sensor.ambient_temperature", 9007199254740992L);
        featureFlags.put("android.hardware.sensor.hifi_sensors", 18014398509481984L);
        featureFlags.put("android.hardware.sensor.heartrate", 36028797018963968L);
        featureFlags.put("android.hardware.sensor.heartrate.ecg", 72057594037927936L);
        featureFlags.put("android.hardware.sensor.relative_humidity", 144115188075855872L);
        featureFlags.put("android.hardware.sensor.stepcounter", 288230376151711744L);
        featureFlags.put("android.hardware.sensor.stepdetector", 576460752303423488L);
        featureFlags.put("android.hardware.wifi.direct", 1152921504606846976L);
        featureFlags.put("android.software.webview", 2305843009213693952L);
        featureFlags.put("android.software.input_methods", 4611686018427387904L);
        softwareFeatureFlags.put("android.software.backup", 1L);
        softwareFeatureFlags.put("android.software.device_admin", 4L);
        softwareFeatureFlags.put("android.software.managed_users", 8L);
        softwareFeatureFlags.put("android.software.securely_removes_users", 16L);
        softwareFeatureFlags.put("android.software.verified_boot", 32L);
        softwareFeatureFlags.put("android.software.midi", 64L);
        softwareFeatureFlags.put("android.software.print", 128L);
        softwareFeatureFlags.put("android.software.leanback", 256L);
        softwareFeatureFlags.put("android.software.live_tv", 512L);
        softwareFeatureFlags.put("android.software.app_widgets", 1024L);
        softwareFeatureFlags.put("android.software.home_screen", 2048L);
        softwareFeatureFlags.put("android.hardware.vulkan.compute", 4096L);
        softwareFeatureFlags.put("android.hardware.vulkan.level", 8192L);
        softwareFeatureFlags.put("android.hardware.vulkan.version", 16384L);
        abiFlags.put("armeabi", 1L);
        abiFlags.put("armeabi-v7a", Constants.TWO);
        abiFlags.put("mips", 4L);
        abiFlags.put("x86", 8L);
        abiFlags.put("arm64", 16L);
        abiFlags.put("arm64-v8a", 32L);
        abiFlags.put("mips64", 64L);
        abiFlags.put("x86_64", 128L);
        gpuFlags.put("mali", 1L);
        gpuFlags.put("adreno", Constants.TWO);
        gpuFlags.put("powervr", 4L);
        gpuFlags.put("tegra", 8L);
        // These are public mutable maps filled once when the class loads. Any code that edits them
        // changes every mask computed afterwards.
        screenSizeFlags.put("small", 1L);
        screenSizeFlags.put("normal", Constants.TWO);
        screenSizeFlags.put("large", 4L);
        screenSizeFlags.put("xlarge", 8L);
        densityFlags.put("160", 1L);
        densityFlags.put("240", Constants.TWO);
        densityFlags.put("320", 4L);
    }

    /**
     * GPU names match by case-insensitive substring, not by equality. For example, "Adreno (TM)
     * 640" lowercases to contain "adreno" and gives 2, and a name containing both "mali" and
     * "tegra" would give 1 | 8 = 9. A null name or an unknown vendor gives 0.
     */
    public static long gpuMaskOf(String gpu) {
        if (gpu == null)
            return 0L;

        long mask = 0L;
        for (String key : gpuFlags.keySet()) {
            if (gpu.toLowerCase().contains(key)) {
                Long val = gpuFlags.get(key);
                if (val != null)
                    mask |= val;
            }
        }
        return mask;
    }

    /**
     * Densities match as exact strings. For example, ["240", "480"] gives 2, because 480 is not in
     * the table. The list itself is iterated directly, so it must not be null.
     */
    public static long densityMaskOf(List<String> densities) {
        long mask = 0;
        for (String density : densities) {
            Long val = densityFlags.get(density);
            if (val != null)
                mask |= val;
        }
        return mask;
    }

    /**
     * The feature names are fetched afresh from the package manager on each call. If that lookup
     * fails, the result still carries the two screen bits.
     */
    public static Long getFeatureMask() {
        long mask = toMask(getSystemFeatureNames(), featureFlags);
        // landscape and portrait screen support are always reported
        mask |= 0x40000;
        mask |= 0x80000;
        return mask;
    }

    /**
     * This is the shared lookup behind both feature masks, and it works with any name-to-bit
     * table. For example, ["android.hardware.camera", "android.hardware.wifi", "unknown"] against
     * featureFlags gives 8 | 8589934592 = 8589934600.
     */
    public static Long toMask(List<String> featureNames, HashMap<String, Long> flags) {
        long mask = 0;
        for (String fn : featureNames) {
            Long flag = flags.get(fn);
            if (flag != null)
                mask |= flag;
        }
        return mask;
    }

    /**
     * ABIs are looked up by exact name. For example, ["arm64-v8a", "armeabi-v7a", "armeabi"] gives
     * 32 | 2 | 1 = 35.
     */
    public static long abiMaskOf(List<String> abis) {
        long mask = 0L;
        for (String abi : abis) {
            Long val = abiFlags.get(abi);
            if (val != null)
                mask |= val;
        }
        return mask;
    }

    /**
     * This asks the package manager separately from getFeatureMask, so calling both makes two
     * system queries.
     */
    public static Long getSoftwareFeatureMask() {
        return toMask(getSystemFeatureNames(), softwareFeatureFlags);
    }

    /**
     * Any exception returns the names collected so far, which can be an empty list, and entries
     * with a null name are dropped. This depends on JHubApp.me having been assigned.
     */
    public static List<String> getSystemFeatureNames() {
        List<String> names = new ArrayList<>();
        try {
            FeatureInfo[] infos = JHubApp.me.getPackageManager().getSystemAvailableFeatures();
            if (infos != null) {
                for (FeatureInfo f : infos) {
                    if (f.name != null)
                        names.add(f.name);
                }
            }
        } catch (Exception e) {
            logger.error("unable to get device features", e);
        }
        return names;
    }

}
