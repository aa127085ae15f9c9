/*
 * Full-screen activity that hosts a WebView page, rotates the page's container in 90-degree steps
 * and drives the page through javascript: URLs. onCreate sizes the container to a 16:9 box as wide
 * as the screen, restores the saved angle and exposes an EnvInfo as envInfo. It then registers a
 * connectivity receiver, loads the page through init and starts a one-second ticker thread. Each
 * tick reaches the Handler on the UI thread, which applies a rotation the page requested, calls
 * setAgent and updateInterval, and hides the rotation tip after ten ticks.
 */
package com.lormetec.jczst;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {	
	private final String TAG = "dev MainActivity";
	
	private RelativeLayout mConnectRelativeLayout;
	private RelativeLayout mTipsRelativeLayout;
	private FrameLayout mContainerFrameLayout;
	private TextView mNetworkInfoTextView;
	private WebView mXWalkView = null;
	
	private EnvInfo envInfo;
	
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo mActiveNetwork;
	private WebSettings webSettings; 
	/**
	 * Decremented each tick while it is at least 0. setAgent runs when it reaches 20, 15, 10, 5
	 * and 0, which gives five calls in about the first 25 seconds; it then stays at -1.
	 */
	private int getAgentTimes = 25;
	/**
	 * Ticks left before the rotation tip is hidden. transformOrientation sets it to 10.
	 */
	private int orientationTimes = 0;
	/**
	 * The defaults are replaced in onCreate, where tW becomes the screen width and tH becomes
	 * tW*720/1280.
	 */
	private int tW = 1280;
	private int tH = 720;
	private int getMacTimes = 25;
	private Thread mThread;
	private ThreadShow mThreadShow;
	private boolean bLunboFlag = true;
	/**
	 * Rotation in degrees, advanced in 90-degree steps and saved under "mOrientation" in the
	 * mconfig preferences.
	 */
	private float mOrientation;
	/**
	 * Written from the bridge thread and read by the Handler. Because of this, the rotation itself
	 * only runs on the UI thread, and volatile makes the write visible across threads.
	 */
	private volatile boolean handleUpdateOrientationFlag = false;
    // Rotates the content container to the current orientation, keeping it centred on screen
    private void transformOrientation(){
		orientationTimes = 10;
		
		ViewGroup.LayoutParams param = mContainerFrameLayout.getLayoutParams();  		
		if(mOrientation == 90 || mOrientation == 270){
			param.width = tH;
			param.height = tW;
		}else{
			param.width = tW;
			param.height = tH;
		}
		
		mContainerFrameLayout.setLayoutParams(param);
		mContainerFrameLayout.setPivotX(param.width/2.0f);
		mContainerFrameLayout.setPivotY(param.height/2.0f);
		mContainerFrameLayout.setRotation(mOrientation); 
		// These offsets put the box's centre at (tW/2, tH/2), so rotating about its own centre
		// keeps it centred. For example, with tW=1920, tH=1080 and 90 degrees, a 1080x1920 box
		// sits at X=420, Y=-420, and its centre is (960,540).
		mContainerFrameLayout.setX((tW-param.width)/2);
		mContainerFrameLayout.setY((tH-param.height)/2);
    }
    
    /**
     * Reads the file in 1024-char chunks into one string. An IOException from opening or reading
     * goes to the caller.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException{
         final int BUFLEN = 1024;
         BufferedReader reader = new BufferedReader(new FileReader (filePath));
         try {
             StringBuffer fileData = new StringBuffer(1000);

             char[] buf = new char[BUFLEN];
             int numRead=0;
		       while((numRead=reader.read(buf)) != -1){
		           fileData.append(buf, 0, numRead);
		       }
		       reader.close();
		       return fileData.toString();
		    } finally {
		        reader.close();
		    }
	}
    
    public String getMacAddress(){
    	String macSerial = null;
    	try{
    		String filePath = "/sys/class/net/eth0/address";
          
    		// Keeps the first 17 characters, the colon-separated form of a MAC address. It returns
    		// null on IOException.
    		macSerial = loadFileAsString(filePath).substring(0,17);
    	}catch(IOException e){
    		e.printStackTrace();
    	}
     
    	return macSerial;
    }
    
    /**
     * Reacts only when the network is connected. If the offline panel is showing, init reloads the
     * page from scratch; otherwise the page that is already loaded is asked to run requestLogin.
     * Disconnects change nothing here.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();
				if(mActiveNetwork != null && mActiveNetwork.isConnected()){
					if(mConnectRelativeLayout.getVisibility() == View.VISIBLE){
						init();
					}else{
						mXWalkView.loadUrl("javascript:requestLogin()");
					}
				}
			}
		}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) { // 按下
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
            	this.mXWalkView.loadUrl("javascript:handleLunbo()");
            	// bLunboFlag is a local mirror of the toggle that starts true. It only picks which
            	// toast text to show.
            	if(bLunboFlag){
	            	Toast.makeText(this, "轮播已关闭！", Toast.LENGTH_LONG).show();
	            	bLunboFlag = false;
            	}else{
            		Toast.makeText(this, "轮播已开启！", Toast.LENGTH_LONG).show();
            		bLunboFlag = true;
            	}
            	return true;
            case KeyEvent.KEYCODE_BACK:
            	this.mXWalkView.loadUrl("javascript:returnKill()", null);
            	return true;
            default:
            	return super.dispatchKeyEvent(event);
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
	
	private void handleUpdateOrientation(){
		Log.d(TAG, "handleUpdateOrientation:start");
    	
    	// Advances 0→90→180→270→0. envInfo is updated first so that the page sees the new string
    	// when updateOrientation is called at the end.
    	mOrientation = (mOrientation + 90) % 360;
		if(mOrientation == 90 || mOrientation == 270){
			envInfo.setOrientation("port");
		}else{
			envInfo.setOrientation("land");
		}
		
		mTipsRelativeLayout.setVisibility(View.VISIBLE);
		mNetworkInfoTextView.setText(R.string.transform);
		
		transformOrientation();
		
		// Saving the angle lets onCreate restore it on the next launch.
		SharedPreferences sp = getSharedPreferences("mconfig", Context.MODE_PRIVATE);  
		SharedPreferences.Editor ed = sp.edit();  
		ed.putFloat("mOrientation", mOrientation);
		ed.apply();
		this.mXWalkView.loadUrl("javascript:updateOrientation()");
    }
	
	/**
	 * Posts message 1 about once a second until onDestroy clears isRunning. The flag is checked
	 * only between sleeps, so one more tick can arrive afterwards.
	 */
	class ThreadShow implements Runnable {
		public volatile boolean isRunning = true;
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Ticks that arrive after onDestroy has cleared the view are dropped here.
			if(mXWalkView != null){
				// A pending rotation is applied before the regular tick work, so a request takes
				// effect within one tick.
				if(handleUpdateOrientationFlag){
					handleUpdateOrientationFlag = false;
					handleUpdateOrientation();
				}
				
				if (msg.what == 1) {
					if(getAgentTimes >= 0){
						getAgentTimes--;
						if(getAgentTimes%5 == 0){
							mXWalkView.loadUrl("javascript:setAgent('60')");
						}
					}
					
					mXWalkView.loadUrl("javascript:updateInterval()");
					
					if(orientationTimes>0){
						orientationTimes--;
						if(orientationTimes == 0){
							mTipsRelativeLayout.setVisibility(View.INVISIBLE);
							mNetworkInfoTextView.setText("");
						}
					}
				} 
			}
		}
	};
	
	@Override
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.setContentView(R.layout.activity_main);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		this.tW = p.x;
		this.tH = p.y;
		
		mContainerFrameLayout = findViewById(R.id.containerFrameLayout);
		mXWalkView = findViewById(R.id.xWalkView);
		
		// Height comes from width for a 16:9 box; for example, 1920 gives 1080. The real screen
		// height read above is overwritten.
		this.tH = this.tW * 720 / 1280;
		
		// Scales a page laid out 1280 pixels wide to the screen width; for example, a 1920 width
		// gives 150 percent.
		mXWalkView.setInitialScale(this.tW * 100 / 1280);
		
		webSettings = mXWalkView.getSettings();//设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);   
        webSettings.setDomStorageEnabled(true);
        
        WebView.setWebContentsDebuggingEnabled(true);
        
        // Load errors are ignored. Returning true makes the WebView follow no link navigation, so
        // only URLs loaded by this class are shown.
        mXWalkView.setWebViewClient(new WebViewClient(){  
            @Override  
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {  
            }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	              return true;
			}  
	    });  
	    
        SharedPreferences pref = getSharedPreferences("mconfig", Context.MODE_PRIVATE);
	    mOrientation = pref.getFloat("mOrientation", 0.0f);
	    
	    // Created after the saved angle is restored, so the page first reads the matching string.
	    envInfo = new EnvInfo(this.orientationToString());
	    
	    envInfo.setHtmlInputActiveListener(new EnvInfo.HtmlInputActiveListener(){

			@Override
			public void onActiveChanged(boolean active) {
				if(!active){
					// Only a switch to inactive requests a rotation. It is only flagged here and
					// carried out on the next tick.
					handleUpdateOrientationFlag = true;
				}
			}
	    	
	    });
	    
	    mXWalkView.addJavascriptInterface(envInfo,"envInfo");
	    
	    mTipsRelativeLayout = findViewById(R.id.tipsRelativeLayout);
	    mNetworkInfoTextView = findViewById(R.id.infoTextView);
	    mConnectRelativeLayout = findViewById(R.id.connectRelativeLayout);
	    
	    IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter);
		
		mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Applies the restored angle to the container before init loads the page.
		this.transformOrientation();
		this.init();
		
		mThreadShow = new ThreadShow();  
		mThread = new Thread(mThreadShow);  
		mThread.start();
	}

	/**
	 * 90 and 270 map to "port" and every other angle to "land", the same rule
	 * handleUpdateOrientation uses.
	 */
	private String orientationToString(){
		String orientation;
		if(mOrientation == 90 || mOrientation == 270){
			orientation = "port";
		}else{
			orientation = "land";
		}
		
		return orientation;
	}
	@Override
	protected void onDestroy() {
		// Stops the ticker and unregisters the receiver added in onCreate. Setting mXWalkView to
		// null turns later Handler ticks into no-ops.
		super.onDestroy();
		
		this.mThreadShow.isRunning = false;
		this.unregisterReceiver(networkStateReceiver);
		this.mXWalkView.clearCache(false);
		
		Log.d(TAG, "onDestroy");
		
		if (mXWalkView != null) {
			mXWalkView.destroy();
			mXWalkView = null;
		}
	}
	
	/**
	 * When connected, clears the cache, loads the page and hides the offline panel; otherwise it
	 * shows the panel and stops loading. networkStateReceiver checks the panel's visibility to
	 * choose between a full reload and requestLogin.
	 */
	private void init(){
		mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();
		if(mActiveNetwork!=null && mActiveNetwork.isConnected()){
			this.mXWalkView.clearCache(true);
			mXWalkView.loadUrl("http://app-content.example/test/lottery.htm");
			mConnectRelativeLayout.setVisibility(View.INVISIBLE);
		} else{
			Log.d(TAG, "dev new work not connected");
			mConnectRelativeLayout.setVisibility(View.VISIBLE);
			mXWalkView.stopLoading();
		}
	}
}
