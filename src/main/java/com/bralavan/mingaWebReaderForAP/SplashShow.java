/*
 * Shows the splash layout and, unless the launching intent's "about" extra is "1", opens
 * LocalBookStoreActivity after two seconds and closes itself. The timer thread only posts a
 * message; the Handler built in onCreate does the switch on the main thread.
 */
package com.bralavan.mingaWebReaderForAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bralavan.mwr.localbookstore.LocalBookStoreActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashShow extends Activity {
	private Handler handler = null;
	private Timer mTimer = new Timer(true);
	private TimerTask timerTask = new TimerTask() {
		public void run() { 
			Message message=Message.obtain();
			// The handler is assigned before the task is scheduled, so it is never null here.
			handler.sendMessage(message);
		}
	};
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashshow);
        
        String  about = getIntent().getStringExtra("about");
        // Only "1" skips the timer, and then the splash stays until the user leaves.
        if(about == null || about.equals("") || !about.equals("1")){
	        handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					Intent intent = new Intent();
					intent.setClass(SplashShow.this, LocalBookStoreActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack.
					finish();
				}
			};
			mTimer.schedule(timerTask, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left before the 2 s opens no shelf.
        mTimer.cancel();
        super.onDestroy();
    }

}
