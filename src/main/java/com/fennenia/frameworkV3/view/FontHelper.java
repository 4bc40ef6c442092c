/*
 * Loads a fixed set of TrueType fonts from the Fonts asset folder into a static name-to-Typeface
 * map when the class is first used, then serves typefaces by name. A name missing from the map is
 * parsed for "-bold" and "-italic" suffixes, built as a system typeface and cached under the name
 * as given. GetSupportedFonts snapshots the map keys once, and GetFontIndex searches that
 * snapshot, so it needs GetSupportedFonts to have run first.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import com.fennenia.frameworkV3.DDMActivity;

import java.util.HashMap;
import java.util.Map;

public class FontHelper
{
    /**
     * Keys are lookup names, not file names, and several keys can share one file: "Dosis" and
     * "Dosis-Regular" both load Dosis-Regular.ttf.
     */
    static Map<String, Typeface> fontMap = new HashMap<String, Typeface>(30);
    private static String[] fontArray = null;
    /**
     * The array is built on the first call only and follows HashMap iteration order, not load
     * order, so fonts that GetTypeface adds later are not in it.
     */
    public static String[] GetSupportedFonts()
    {
        if (FontHelper.fontArray == null)
        {
            FontHelper.fontArray = new String[FontHelper.fontMap.size()];
            FontHelper.fontMap.keySet().toArray(FontHelper.fontArray);
        }
        return FontHelper.fontArray;
    }
    /**
     * A null name, or one not in the snapshot, gives index 0, the same as the first entry.
     */
    public static int GetFontIndex(String name)
    {
        if (name == null)
        {
            return 0;
        }
        for (int i = 0; i < FontHelper.fontArray.length; i++)
        {
            if (name.equals(FontHelper.fontArray[i]))
            {
                return i;
            }
        }

        return 0;
    }
    /**
     * Every load reads assets through DDMActivity.sInstance, so that instance must be set before
     * this class is first touched.
     */
    static
    {
        FontHelper.loadFont("Dosis-Bold", "Dosis-Bold");
        FontHelper.loadFont("Dosis-ExtraBold", "Dosis-ExtraBold");
        FontHelper.loadFont("Dosis-ExtraLight", "Dosis-ExtraLight");
        FontHelper.loadFont("Dosis-Light", "Dosis-Light");
        FontHelper.loadFont("Dosis-Medium", "Dosis-Medium");
        FontHelper.loadFont("Dosis-Regular", "Dosis-Regular");
        FontHelper.loadFont("Dosis-SemiBold", "Dosis-SemiBold");
        FontHelper.loadFont("Dosis", "Dosis-Regular");
        FontHelper.loadFont("EleFuturTBol*", "EleFuturTBold");
        FontHelper.loadFont("EleFuturTBoo*", "EleFuturTBook");
        FontHelper.loadFont("EleFuturTBooObl*", "EleFuturTBookItalic");
        FontHelper.loadFont("FredokaOneModified-Regular", "Fredoka-Regular");
        FontHelper.loadFont("FredokaLightModified-Regular", "FredokaLight-Regular");
        FontHelper.loadFont("FredokaLightModified-Italic", "FredokaLight-Italic");
        FontHelper.loadFont("Lato-Regular", "Lato-Regular");
        FontHelper.loadFont("Lato-Bold", "Lato-Bold");
    }
    static void loadFont(String name, String fontFilename)
    {
        try
        {
            // Example: loadFont("Dosis", "Dosis-Regular") opens "Fonts/Dosis-Regular.ttf". Any
            // exception is logged, and that name then stays out of the map.
            Typeface t = Typeface.createFromAsset(DDMActivity.sInstance.getAssets(), "Fonts/" + fontFilename + ".ttf");
            FontHelper.fontMap.put(name, t);
        }
        catch (Exception e)
        {
            Log.e("loadFontFailed", name + " " + fontFilename);
        }
    }

    public static Typeface GetTypeface(String name)
    {
        Typeface face = fontMap.get(name);
        if (face == null)
        {
            Log.e("GetTypefaceError", name + " not found");
            Pair<String, Integer> parsed = FontHelper.ParseFont(name);
            face = Typeface.create(parsed.first, parsed.second);
            FontHelper.fontMap.put(name, face);
        }
        return face;
    }
    public static void SetTextViewFont(TextView textView, String name)
    {
        textView.setTypeface(FontHelper.GetTypeface(name));
    }
    /**
     * Matching is case-sensitive, and replace removes every occurrence: "serif-bold-italic" gives
     * ("serif", BOLD|ITALIC), while "serif-Bold" keeps its full name and style 0.
     */
    public static Pair<String, Integer> ParseFont(String name)
    {
        int style = 0;
        if (name.contains("-bold"))
        {
            name = name.replace("-bold", "");
            style = Typeface.BOLD;
        }
        if (name.contains("-italic"))
        {
            name = name.replace("-italic", "");
            style |= Typeface.ITALIC;
        }
        return new Pair<>(name, style);
    }
}
