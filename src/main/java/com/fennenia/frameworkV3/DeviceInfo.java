/*
 * Collects device and app details as strings from Build, the activity's locale configuration and
 * the package info. getManufacture and getProduct apply fallbacks and feed both getAllInfo and
 * getDeviceType. getDeviceType builds "manufacturer-marketname-product"; when the DeviceName
 * library only echoes the model, it uses a market name cached in PreferenceState. If none is
 * cached, it requests one asynchronously, caches the result and pushes the rebuilt name to
 * nativeUpdateDeviceInfo. Several methods read DDMActivity.sInstance, so that instance must be set
 * first.
 */
package com.fennenia.frameworkV3;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

public class DeviceInfo {
    static public boolean isAmazonKindleFire()
    {
        // This is an exact, case-sensitive match on the resolved manufacturer.
        return getManufacture().equals("Amazon");
    }

    static public String getAllInfo(){
        // The result has the form "<release>, Manufacture:<maker>, Product:<model>(<product>)".
        String info = "";
        info += getOSVersion();
        info += ", ";
        info += ("Manufacture:" + getManufacture());
        info += ", ";
        info += ("Product:" + getProduct());
        return info;
    }

    static public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static public String getLocal() {
        // This returns the country code, the same value as getCountry.
        Configuration config = DDMActivity.sInstance.getResources().getConfiguration();
        return config.locale.getCountry();
    }

    static public String getCountry() {
        Configuration config = DDMActivity.sInstance.getResources().getConfiguration();
        return config.locale.getCountry();
    }

    public static String getLanguage() {
        Configuration config = DDMActivity.sInstance.getResources().getConfiguration();
        return config.locale.getLanguage();
    }

    static public String getCpuInfo(){
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        StringBuilder sb = new StringBuilder();
        // Joins the ABIs with commas and no trailing comma, e.g. "arm64-v8a,armeabi-v7a"; an empty
        // array gives "".
        for (int i = 0; i < supportedAbis.length; i++)
        {
            if(i==supportedAbis.length-1) {
                sb.append(supportedAbis[i]);
            }
            else{
                sb.append(supportedAbis[i]).append(",");
            }
        }

        return sb.toString();
    }

    static public String getManufacture() {
        String manufacture = Build.MANUFACTURER;
        // Falls back to BRAND when MANUFACTURER is null or empty, and returns "" if both are
        // missing.
        if (manufacture == null || manufacture.length() == 0)
        {
            manufacture = Build.BRAND;
        }
        return manufacture == null ? "" : manufacture;
    }

    static public String getProduct() {
        String deviceCode = Build.MODEL;
        if (deviceCode == null || deviceCode.length() == 0)
        {
            deviceCode = Build.PRODUCT;
        }
        else if (Build.PRODUCT != null && !Build.PRODUCT.equals(deviceCode))
        {
            deviceCode += "(" + Build.PRODUCT + ")";
        }
        return deviceCode == null ? "" : deviceCode;
    }

    /**
     * This is the preference key under which the fetched market name is cached.
     */
    static String keyMarketName = "kMarketName2";
    static public String getDeviceType() {
        String marketName = DeviceName.getDeviceName();
        // A name equal to the model, ignoring case, is treated as having no known market name.
        if (marketName.equals(Build.MODEL) || marketName.toUpperCase().equals(Build.MODEL.toUpperCase()))
        {
            // No market name known locally: use the cached one or request it asynchronously
            marketName = PreferenceState.GetInstance().getString(keyMarketName, "");
            if (marketName.isEmpty()) {
                // The request returns immediately, so this call yields "maker--product" with an
                // empty middle part, and the callback later caches the name and sends the full
                // string to the native side.
                DeviceName.with(DDMActivity.sInstance).request(new DeviceName.Callback() {
                    @Override
                    public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                        PreferenceState.GetInstance().saveString(keyMarketName, info.marketName);
                        String deviceName  = getManufacture() + "-" + info.marketName + "-" +getProduct();
                        DDMActivity.sInstance.nativeUpdateDeviceInfo(deviceName);

                    }
                });
            }
        }
        return getManufacture() + "-" + marketName + "-" +getProduct();
    }

    static public String getVersionName(){
        String appVersionStr = "";
        try {
            // Returns the app's versionName, or "" if the package lookup fails.
            PackageInfo packageInfo = DDMActivity.sInstance.getPackageManager().getPackageInfo(DDMActivity.sInstance.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appVersionStr =  packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionStr;
    }
}
