/*
 * A WebView bound to a native id that configures page settings, hands page navigation to a
 * MyWebClient, and registers itself as a JavaScript bridge object. Results reach retValue
 * asynchronously, either from evaluateJavascript callbacks in CallJs or from the page calling
 * setJsRetValue. A page's camera capture request is passed to the activity's runtime permission
 * flow and granted or denied when the answer arrives. OnDestroy zeroes the native id in both the
 * view and its client before destroying the WebView.
 */
package com.fennenia.frameworkV3.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fennenia.frameworkV3.DDMActivity;

class DDMWebView extends WebView implements DDMViewInterface{
	
	//注释：用于与js进行通信用的映射类名
	static String jsInterfaceName = "DDMWebView";

	boolean hasSetContent = false;
	MyWebClient mClient;
	long nativeId;
	
	public DDMWebView(Context context, long nativeId) {
		super(context);
		this.nativeId = nativeId;
		
		//注释：使用自定义的WebClient来控制网页的操作
		mClient = new MyWebClient(nativeId);
		
		setWebViewClient(mClient);
		
		setWebChromeClient(new WebChromeClient() {
            // Left empty, so a page's request to show a custom (for example fullscreen) view gets
            // no response.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }
            
			// Only the first video-capture entry matters; the page is granted video capture alone,
			// even if it also asked for other resources.
			@Override
			public void onPermissionRequest(final PermissionRequest request) {			
				String[] resources = request.getResources();
				
				for (String resource : resources) {
					if(resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
						// With the camera permission already held, the grant is immediate;
						// otherwise the decision waits for the user's answer in the listener.
						if(DDMActivity.sInstance.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
						} else {
							String[] permissions = new String[1];
							permissions[0] = Manifest.permission.CAMERA;

							//请求权限会异步执行，后面不能执行其他任何语句
							DDMActivity.sInstance.RequestPermission(permissions, new DDMActivity.RequestPermissionListener(){
								@Override
								public void OnPermissionResult(boolean succeeded) {
									if (succeeded) {
										request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
									} else {
										request.deny();
									}
								}
							});
							
						}
						return;
					}
				}
				// Only the camera is ever granted; any other request is refused, so the page does not wait.
				request.deny();
			} 
			// Only logged; no pending state needs to be cleared.
			@Override 
		    public void onPermissionRequestCanceled(PermissionRequest request) {
				Log.e("DDMWebView","onPermissionRequestCanceled");
			}
		});
		
		// Each new instance starts with an empty cache and history.
		clearCache(true);
		clearHistory();
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setDomStorageEnabled(true);
		
		this.getSettings().setMediaPlaybackRequiresUserGesture(false);
		
		// increase page display size to fit to the screen
		this.getSettings().setUseWideViewPort(true);
	    this.getSettings().setLoadWithOverviewMode(true);
	    // An initial scale of 100 means 100 percent.
	    this.setInitialScale(100);		
			
		// Only methods marked @JavascriptInterface, such as setJsRetValue, can be reached from
		// page script.
		addJavascriptInterface(this, jsInterfaceName);

		setTag(new ViewTag());
	}
	
	/**
	 * Holds whichever result arrived last from either CallJs or setJsRetValue; callers must read
	 * it after the asynchronous answer has come.
	 */
	String retValue;
	public void CallJs(final String finalJs) {
		
		Log.w("CallJs", finalJs);
		
		evaluateJavascript(finalJs, new ValueCallback<String>() {
			// The value is the script's result as a JSON-encoded string, delivered on the main
			// thread.
			@Override
			public void onReceiveValue(String value) {
				Log.d("CallJsReturn", finalJs+" : "+value);
				retValue = value;
			}
		});
	}
	
	//注释：这个方法用于从内核获取网页源码
	public void GetDocument(){
		// The page sends its HTML back through the bridge, so retValue is filled asynchronously.
		// The script's own result (null) comes later and is not kept.
		evaluateJavascript("window."+jsInterfaceName+".setJsRetValue('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", null);
	}
	
	/**
	 * Page script calls this on a WebView background thread, not on the UI thread.
	 */
	@JavascriptInterface
	public void setJsRetValue(String returnValue){
		retValue = returnValue;
		Log.d("setJsRetValue", returnValue);
	}

	/**
	 * The native id is zeroed in both places and the client is detached before destroy, so the
	 * native side is not reached through this view afterwards.
	 */
	@Override
	public void OnDestroy()
	{		
		mClient.nativeId = nativeId = 0;
		setWebViewClient(null);
		
		destroy();
	}
}
