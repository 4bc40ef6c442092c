/*
 * Maps a screen size to one of three fixed reference resolutions in a table that init builds, and
 * answers lookups in that table. FindDeviceType picks an entry by aspect ratio and size, records
 * its index for GetDeviceSuffix, and returns the entry's type code. The GetType methods search the
 * table by type code and return 0 when nothing matches. init must run before any other method,
 * because the table is null until then.
 */
package com.fennenia.frameworkV3;

public class DeviceResolutionManager {
    /**
     * This is the index chosen by the last FindDeviceType call, and it stays 0 until that method
     * runs.
     */
    static int s_deviceIndex = 0;

    static ResolutionDescription[] supportedTypes;
    static boolean isLandscape = true;


    static void init(boolean landscape){
        isLandscape = landscape;
        // The activity hands FindDeviceType its size in landscape form, so one table serves both.
        supportedTypes = new ResolutionDescription[]
                {
                        new ResolutionDescription(ResolutionDescription.DEVICE_TYPE_IPAD, 1024, 768, 1365, ""),
                        new ResolutionDescription(ResolutionDescription.DEVICE_TYPE_IPAD_RETINA, 2048, 1536, 2730, ""),
                        new ResolutionDescription(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA, 1136, 640, 1600,""),
                };
    }

    /**
     * For example, 1920x1080 gives 0.5625, which is below 0.57, so index 2; 2560x1600 gives 0.625
     * and is at least 2048x1536, so index 1; 1280x800 gives 0.625 but is smaller, so index 0.
     */
    public static int FindDeviceType(int width, int height)
    {
        int index;
        // The float cast stops integer division from truncating the ratio to 0.
        if ((float)height / width < 0.57)
        {
            index = 2;
        }
        else if (width >= 2048 && height >= 1536)
        {
            index = 1;
        }
        else
        {
            index = 0;
        }

        s_deviceIndex = index;
        return supportedTypes[index].DeviceType;
    }

    public static int GetTypeWidth(int deviceType)
    {
        // This is a linear search that returns the first entry with the matching type.
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (supportedTypes[i].DeviceType == deviceType)
            {
                return supportedTypes[i].Width;
            }
        }
        return 0;
    }

    public static int GetTypeMaxWidth(int deviceType)
    {
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (supportedTypes[i].DeviceType == deviceType)
            {
                return supportedTypes[i].maxWidth;
            }
        }
        return 0;
    }

    public static int GetTypeHeight(int deviceType)
    {
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (supportedTypes[i].DeviceType == deviceType)
            {
                return supportedTypes[i].Height;
            }
        }
        return 0;
    }

    public static String GetDeviceSuffix()
    {
        // Returns the suffix of the entry picked by the last FindDeviceType call, or of entry 0 if
        // that method has not run; every suffix in the table is "".
        return supportedTypes[s_deviceIndex].Suffix;
    }
}
