/*
 * Reacts to the boot-completed broadcast by showing a toast and starting a thread that sleeps five
 * seconds and then posts message 1 to the Handler. The Handler runs on the thread that created the
 * receiver and starts MainActivity in a new task, using the context stored in onReceive. That
 * context must be stored before the thread starts, because the Handler reads it.
 */
package com.lormetec.jczst;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class BootBroadcastReceiver extends BroadcastReceiver {
	static final String action_boot = "android.intent.action.BOOT_COMPLETED";
	
	private Thread mThread;
	private ThreadShow mThreadShow;
	private Context mReceiveContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("BootBroadcastReceiver", "onReceive dev");
		// Other actions are ignored, so only the boot action starts the delayed launch.
		if(intent.getAction().equals(action_boot)){
			Toast.makeText(context, "boot is beginning!", Toast.LENGTH_LONG).show();
			Log.v("BootBroadcastReceiver", "onReceive android.intent.action.BOOT_COMPLETED");
			
			mReceiveContext = context;
			mThreadShow = new ThreadShow();  
			mThread = new Thread(mThreadShow);  
			mThread.start();
		}
	}
	
	// Waits a few seconds after boot, then asks the handler to launch the main activity
	class ThreadShow implements Runnable {
		public void run() {
			try {
				Thread.sleep(5000);
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Intent bootStartIntent = new Intent(mReceiveContext,MainActivity.class);
				// A start from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
				bootStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try{
					mReceiveContext.startActivity(bootStartIntent);
				}catch(ActivityNotFoundException e){
					Toast.makeText(mReceiveContext, "activity not fount"+e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
		
	};
}
