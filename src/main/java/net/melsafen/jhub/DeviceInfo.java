/*
 * Gathers screen, density, UI mode, device type, identifier and capability-mask facts into a
 * static map and copies them into a ReqClientData request. The map is built once and reused;
 * loadHeaderParams runs init first whenever imei or netIdent is still null, and init fills those
 * two fields before it forces a rebuild so the map holds them. setDeviceInfo reads the map back by
 * key and casts each value, so the keys and value types written in loadHeaderParams must stay in
 * step with it. Each getter catches its own exceptions and returns a placeholder such as "UNKNOWN"
 * or "UNDEFINED", or passes a partial list to a mask builder.
 */
package net.melsafen.jhub;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.json.ReqClientData;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;

public class DeviceInfo {

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("DeviceInfo");

    /**
     * Set by initNetworkIdent, which never leaves netIdent null and falls back to "Unknown".
     */
    public static String imei, netIdent;
    public static String gaId;

    /**
     * Calls ViewUtils.fetchGaId on first use and caches the result. A null or empty result is not
     * kept, so the next call fetches again.
     */
    public static String getGaId () {
        if (gaId == null || gaId.isEmpty()) gaId = ViewUtils.fetchGaId();
        return gaId;
    }


    /**
     * Shared cache for loadHeaderParams and setDeviceInfo. A rebuild assigns a new map before
     * filling it, so an exception partway through leaves a map without the later keys, and
     * setDeviceInfo then reads those keys as null.
     */
    private static HashMap<String, Object> headerParams;

    /**
     * Returns the cached map unless recreate is set or the stored gpuMask is null or 0. For
     * example, a map built while getGpuMask returned 0 is rebuilt on the next call, so the GPU
     * mask is retried until it is nonzero. The equals(0L) test matches because getGpuMask returns
     * a long that is boxed as a Long.
     */
    public static Map<String, Object> loadHeaderParams(boolean recreate) {
        if (imei == null || netIdent == null) init();

        // Reuse the cached params unless the GPU mask is still missing
        if (!recreate && headerParams != null && headerParams.get("gpuMask") != null && !headerParams.get("gpuMask").equals(0L))
            return headerParams;

        headerParams = new HashMap<>();
        try {
            headerParams.put("layout", getScreenLayout());
            headerParams.put("layoutSize", getLayoutSize());
            headerParams.put("dpi", getLayoutDpi());
            headerParams.put("uiMode", getUiMode());
            headerParams.put("deviceType", getDeviceType());
            headerParams.put("imei", imei);
            headerParams.put("netIdent", netIdent);
            headerParams.put("nativeMask", getNativeMask());
            headerParams.put("densityMask", getDensityMask());
            headerParams.put("featureMask", getFeatureMask());
            headerParams.put("featureMask2", getFeatureMask2());
            headerParams.put("macAddress", getMacAddress());
            headerParams.put("gpuMask", getGpuMask());

        } catch (Exception ex) {
            log.error("unable to getHeaderParams", ex);
        }

        return headerParams;
    }


    /**
     * The casts below depend on the types put in loadHeaderParams: String for the layout values
     * and identifiers, Long for the masks. The masks from the long-returning getters are boxed to
     * Long. The first exception stops the remaining setters and is only logged.
     */
    public static void setDeviceInfo(ReqClientData clientData) {
        Map<String, Object> headerParams = loadHeaderParams(false);

        try {
            clientData.setBrand(Build.BRAND);
            clientData.setModel(Build.MODEL);
            clientData.setFingerprint(Build.FINGERPRINT);
            clientData.setApiLevel(Build.VERSION.SDK_INT);
            clientData.setOsRelease(Build.VERSION.RELEASE);
            clientData.setAndroidId(ViewUtils.getAndroidId());

            clientData.setUserAgent(ViewUtils.getUserAgent());
            clientData.setUserGAId(getGaId());

            clientData.setLayout((String) headerParams.get("layout"));
            clientData.setLayoutSize((String) headerParams.get("layoutSize"));
            clientData.setDpi((String) headerParams.get("dpi"));
            clientData.setUiMode((String) headerParams.get("uiMode"));
            clientData.setDeviceType((String) headerParams.get("deviceType"));
            clientData.setImei((String) headerParams.get("imei"));
            clientData.setNetIdent((String) headerParams.get("netIdent"));
            clientData.setNativeMask((Long) headerParams.get("nativeMask"));
            clientData.setDensityMask((Long) headerParams.get("densityMask"));
            clientData.setFeatureMask((Long) headerParams.get("featureMask"));
            clientData.setFeatureMask2((Long) headerParams.get("featureMask2"));
            clientData.setMacAddress((String) headerParams.get("macAddress"));
            clientData.setGpuMask((Long) headerParams.get("gpuMask"));
        } catch (Exception ex) {
            log.error("unable to setDeviceInfo", ex);
        }

    }

    /**
     * Builds a one-element list holding densityDpi as text, for example "480". If reading the
     * metrics fails, an empty list goes to densityMaskOf.
     */
    public static long getDensityMask() {
        List<String> densityList = new ArrayList<>();

        try {
            densityList.add(String.valueOf(JHubApp.me.getResources().getDisplayMetrics().densityDpi));
        } catch (Exception ex) {
            log.error("unable to get densityDpi", ex);
        }

        return DeviceCapabilities.densityMaskOf(densityList);
    }

    public static String getDeviceType() {
        try {
            // TV is tested before tablet, so a device that matches both reports "TV".
            return ViewUtils.isTvDevice(JHubApp.me) ? "TV"
                    : (ViewUtils.isTablet(JHubApp.me) ? "Tablet" : "Mobile");
        } catch (Exception ex) {
            log.error("unable to get DeviceType", ex);
        }
        return "UNKNOWN";
    }

    public static Long getFeatureMask() {
        return DeviceCapabilities.getFeatureMask();
    }

    public static Long getFeatureMask2() {
        return DeviceCapabilities.getSoftwareFeatureMask();
    }

    public static long getGpuMask() {
        String gpuName = PreferenceStore.getStringPref(JHubApp.me, "PREFS_GPU_RENDERER");
        return DeviceCapabilities.gpuMaskOf(gpuName);
    }

    /**
     * Only exact bucket values get a name. Any other value keeps its number, for example 420
     * becomes "DENSITY_420".
     */
    public static String getLayoutDpi() {
        try {
            switch (JHubApp.me.getResources().getDisplayMetrics().densityDpi) {
                case 120:
                    return "ldpi";
                case 160:
                    return "mdpi";
                case 213:
                    return "tv";
                case 240:
                    return "hdpi";
                case 320:
                    return "xhdpi";
                case 480:
                    return "xxhdpi";
                case 640:
                    return "xxxhdpi";
                default:
                    return "DENSITY_" + JHubApp.me.getResources().getDisplayMetrics().densityDpi;
            }
        } catch (Exception ex) {
            log.error("unable to get LayoutDpi", ex);
        }

        return "UNKNOWN";
    }

    public static String getLayoutSize() {
        try {
            // Produces width then height in pixels, for example "1080x2340".
            return JHubApp.me.getResources().getDisplayMetrics().widthPixels + "x" +
                    JHubApp.me.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception ex) {
            log.error("unable to get LayoutSize", ex);
        }

        return "UNKNOWN";
    }

    /**
     * Looks for the interface named wlan0, ignoring case, and formats its hardware address as
     * uppercase hex pairs joined by colons. It returns "" when that interface has no address, and
     * the fixed fallback string when there is no wlan0 or enumeration throws.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte b : mac) {
                        // %02X on a Byte prints negative values as their unsigned form. For
                        // example, the bytes 0x02 and 0xAB give "02:AB:" before the trailing colon
                        // is cut.
                        buf.append(String.format(Locale.US, "%02X:", b));
                    }
                    // Guards against a zero-length address, which would leave nothing to trim.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
            log.error("unable to get MacAddress", ex);
        }

        return "02:00:00:00:00:00";
    }

    /**
     * Passes every collected entry to abiMaskOf as-is, including empty strings from the abi3 and
     * abi4 properties (default "") and names repeated between the legacy fields and
     * SUPPORTED_ABIS. If an exception is thrown, the entries added before it are still used.
     */
    public static long getNativeMask() {
        List<String> arch = new ArrayList<>();
        try {
            arch.add(Build.CPU_ABI);
            arch.add(Build.CPU_ABI2);
            arch.add(TextFormatter.getProperty("ro.product.cpu.abi3", ""));
            arch.add(TextFormatter.getProperty("ro.product.cpu.abi4", ""));
            // SUPPORTED_ABIS exists only from API 21, so older releases rely on the four
            // single-value sources above.
            if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS != null) {
                for (String abi : Build.SUPPORTED_ABIS) arch.add(abi);
            }
        } catch (Exception ex) {
            log.error("unable to get natives", ex);
        }

        return DeviceCapabilities.abiMaskOf(arch);
    }

    public static String getScreenLayout() {
        try {
            // Masking keeps only the size bits, so other layout flags in screenLayout do not
            // affect the result. A value matching no case falls through to "UNDEFINED".
            switch (JHubApp.me.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "LARGE";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "NORMAL";
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "SMALL";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "XLARGE";
                case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                    return "UNDEFINED";
            }
        } catch (Exception ex) {
            log.error("unable to get ScreenLayout", ex);
        }

        return "UNDEFINED";
    }

    public static String getUiMode() {
        try {
            // Only the night bits are examined. UI_MODE_NIGHT_UNDEFINED, or any other value,
            // leaves the switch and returns "UNDEFINED".
            switch (JHubApp.me.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    return "Night";
                case Configuration.UI_MODE_NIGHT_NO:
                    return "Day";
            }
        } catch (Exception ex) {
            log.error("unable to get uiMode", ex);
        }

        return "UNDEFINED";
    }


    /**
     * If the telephony service is absent or throws, netIdent keeps its previous value, which is
     * null on first use, and is then set to "Unknown". imei is read in either case.
     */
    public static void initNetworkIdent() {
        try {
            netIdent = ((TelephonyManager) JHubApp.me.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception ex) {
            log.error("unable to get operatorName from telephonyManager");
        }
        imei = ViewUtils.getImei();
        if (netIdent == null) netIdent = "Unknown";
    }

    /**
     * Order matters: the identifiers must be set before the rebuild so the new map contains them.
     * Passing true forces a rebuild even when a cached map exists.
     */
    public static void init() {
        initNetworkIdent();
        loadHeaderParams(true);
    }

}
