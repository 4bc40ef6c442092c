/*
 * Runs a TimerTask on a daemon timer every interval ms from Start. When DDMActivity.sUpdated is
 * set, the task clears it and sends msg to the handler, so several updates between ticks produce
 * one message.
 */
package com.fennenia.frameworkV3;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class HandlerTimer {
	
	private final int interval;
	private final TimerTask task;
	private final Handler handler;
	private Timer timer;
	public HandlerTimer(Handler myHandler, final int msg, int dur)
	{
		handler = myHandler;
		interval = dur;
		task = new TimerTask()
		{
			@Override
			public void run() {
		    	// Clearing the flag before sending means each update is reported once.
		    	if (DDMActivity.sUpdated.get())	{
		    		DDMActivity.sUpdated.set(false);
		    		handler.obtainMessage(msg).sendToTarget();
        		}
			}
		};
	}
	
	public void Stop()
	{
		timer.cancel();
	}
	
	public void Start()
	{
		timer = new Timer(true);
    	timer.schedule(task, interval, interval);
	}
}
