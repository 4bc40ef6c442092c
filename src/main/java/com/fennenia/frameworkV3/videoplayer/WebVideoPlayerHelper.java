/*
 * Returns the class path of YoutubeVideoPlayer in the slash-separated form that JNI class lookups
 * use.
 */
package com.fennenia.frameworkV3.videoplayer;

public class WebVideoPlayerHelper
{
	static String YoutubeClassName = "com/fennenia/frameworkV3/videoplayer/YoutubeVideoPlayer";
	
	public static String GetYoutubeClassName()
	{
		return	YoutubeClassName;
	}
}
