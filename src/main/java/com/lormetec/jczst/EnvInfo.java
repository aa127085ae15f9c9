/*
 * Exposed to page JavaScript as a bridge object. It returns the orientation string that
 * MainActivity writes, lets the page end the process, and takes the page's input-active flag. Each
 * flag change is forwarded to one registered listener, which MainActivity uses to schedule a
 * rotation.
 */
package com.lormetec.jczst;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class EnvInfo{
	private String mOrientation;
	
	public EnvInfo(String orientation){
		mOrientation = orientation;
	}
	
    @JavascriptInterface
    public String getOrientation(){
    	Log.d("EnvInfo", "getOrientation" + mOrientation);
    	return mOrientation;
    }
    
    public void setOrientation(String orientation){
    	Log.d("EnvInfo", "setOrientation" + orientation);
    	mOrientation = orientation;
    }
    
    @JavascriptInterface
    public void exitApp(){
    	// Ends the whole process with status 0 instead of only finishing the activity.
    	System.exit(0);
    }
    
    private boolean mHtmlInputActive;
    @JavascriptInterface
    public void setHtmlInputActive(String active){
    	Log.d("EnvInfo", "setHtmlInputActive" + active);
    	
    	// Only the exact string "true" sets the flag; every other value clears it.
    	if(active.equals("true")){
    		Log.d("EnvInfo", "setHtmlInputActive active=true");
    		mHtmlInputActive = true;
    	}else{
    		Log.d("EnvInfo", "setHtmlInputActive active=false");
    		mHtmlInputActive = false;
    	}
    	
    	Log.d("EnvInfo", "setHtmlInputActive===mHtmlInputActive" + mHtmlInputActive);
    	
    	// The listener fires on every call, even when the value is unchanged. Bridge calls run on
    	// a WebView thread, not the UI thread.
    	if(mActiveListener != null)
    		mActiveListener.onActiveChanged(mHtmlInputActive);
    }
    
    public boolean getHtmlInputActive(){
    	Log.d("EnvInfo", "getHtmlInputActive" + mHtmlInputActive);
    	
    	return mHtmlInputActive;
    }
    
    public interface HtmlInputActiveListener{
    	void onActiveChanged(boolean active);
    }
    
    private HtmlInputActiveListener mActiveListener;
    
    public void setHtmlInputActiveListener(HtmlInputActiveListener listener){
    	mActiveListener = listener;
    }
}
