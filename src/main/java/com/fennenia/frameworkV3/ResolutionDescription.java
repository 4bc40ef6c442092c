/*
 * Holds one screen resolution entry: a device type constant, pixel size, a maximum width, a file
 * suffix, and the width-to-height ratio computed once in the constructor.
 */
package com.fennenia.frameworkV3;

class ResolutionDescription {
    public static final int DEVICE_TYPE_IPHONE_RETINA = 2;
    public static final int DEVICE_TYPE_IPAD = 4;
    public static final int DEVICE_TYPE_IPAD_RETINA = 8;
    
    public ResolutionDescription(int deviceType, int width, int height, int maxWidth, String suffix) {
        this.DeviceType = deviceType;
    	this.Width = width;
        this.maxWidth = maxWidth;
    	this.Height = height;
    	// Uses float division, so 2048 by 1536 gives about 1.333; a zero height yields infinity or
    	// NaN rather than an exception.
    	this.Rate = (float)width / height;
    	this.Suffix = suffix;
    }
    
    public int DeviceType;
    public int Width;
    public int maxWidth;
    public int Height;
    public float Rate;
    public String Suffix;
}
