/*
 * Collects the font names that TTFAnalyzer.getTtfFontName reads from each file in three fixed
 * directories, skipping missing or unlistable directories and files for which it returns null.
 */
package com.fennenia.frameworkV3;

import java.io.File;
import java.util.ArrayList;

public  class FontManager {

	public static ArrayList<String> enumerateFonts(){
		final String[] fontPaths = new String[]{"/system/fonts","/system/font","/data/fonts"};
		ArrayList<String>ret = new ArrayList<String>();
		TTFAnalyzer analyzer = new TTFAnalyzer();
		for(String path:fontPaths){
			File f = new File(path);
			if(!f.exists())
				continue;
			File fonts[] = f.listFiles();
			if(fonts == null)
				continue;
			for(File one:fonts){
				String name = analyzer.getTtfFontName(one.getAbsolutePath());
				if(name != null){
					ret.add(name);
				}
			}
		}
		
		// An empty result yields null rather than an empty list, so callers must check for null.
		if(ret.isEmpty())return null;
		return ret;
	}
	
}
