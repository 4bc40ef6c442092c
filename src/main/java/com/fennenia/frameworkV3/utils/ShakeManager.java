/*
 * Turns accelerometer samples into shake-begin and shake-end notifications for native code.
 * StartDetect registers for accelerometer events and starts a one-second timer. onSensorChanged
 * compares each sample with the one before it; changed samples stamp lastShakeTime, and the first
 * stamp fires the begin callback. The timer thread ends the shake once two seconds pass with no
 * new stamp, so lastShakeTime is shared across threads and guarded by the instance lock. Both
 * callbacks run on the activity's UI thread and receive the id last passed to StartDetect.
 */
package com.fennenia.frameworkV3.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.fennenia.frameworkV3.DDMActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ShakeManager implements SensorEventListener {
    private long nativeId;

    Context mContext;
    static ShakeManager   sInstance;

	private SensorManager mySensorManager;

	private float xAccel;
	private float yAccel;
	private float zAccel;

	private float xPreviousAccel;
	private float yPreviousAccel;
	private float zPreviousAccel;

	/**
	 * Makes the very first sample its own previous sample, so its deltas are zero and it cannot
	 * count as a change.
	 */
	private boolean firstUpdate = true;

	private final float shakeThreshold = 1.5f;

	private boolean shakeInitiated = false;

    Timer                mTimer    = null; 
    /**
     * Time in milliseconds of the latest shaking sample; 0 means no shake is in progress.
     */
    long                 lastShakeTime = 0;
	public ShakeManager(Context context) {
		mContext = context;
		sInstance = this;
	}
	
	public static ShakeManager GetInstance() {
		if( sInstance == null ) 
			new ShakeManager(DDMActivity.sInstance);
		return sInstance;
	}
	
	public void onPause() {
		if(mySensorManager  != null) {
			mySensorManager.unregisterListener(this);

		}
	}

	public void onResume() {
		if(mySensorManager != null) {
	        mySensorManager.registerListener(
	        		this,
	           mySensorManager.getDefaultSensor(
	              Sensor.TYPE_ACCELEROMETER),
	              SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void StartDetect( long amNativeId ) {
		nativeId = amNativeId;
		StartDetect();
	}
	
	public void StartDetect() {
		// Stopping first drops any earlier listener and timer, so repeated starts do not stack
		// them.
		StopDetect();
	    mySensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

        mySensorManager.registerListener(
          this,
          mySensorManager.getDefaultSensor(
             Sensor.TYPE_ACCELEROMETER),
             SensorManager.SENSOR_DELAY_NORMAL);
        
        TimerTask task = new TimerTask() {
            @Override            
            public void run() {
                synchronized (ShakeManager.this) {
                    // Polled once a second, so a shake ends between two and three seconds after
                    // its last shaking sample.
                    if( (lastShakeTime != 0)  &&  (System.currentTimeMillis() > (lastShakeTime+2000))  ) {
                        onShakeEnd();
                        lastShakeTime = 0;
                    }
                }
            }
        };
        mTimer = new Timer(true);
        mTimer.schedule(task, 1000, 1000);
	}
	
	public void StopDetect() {
		if(mySensorManager != null) {
			mySensorManager.unregisterListener(this);
			mySensorManager = null;
		}
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
		// A shake still in progress ends with the detection.
		synchronized (this) {
			if( lastShakeTime != 0 ) {
				onShakeEnd();
				lastShakeTime = 0;
			}
		}
	}
	
	public static void StartDetectShake() {
		sInstance.StartDetect();
	}
	
	public static void EndDetectShake() {
		sInstance.StopDetect();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		updateAccelParameters(event.values[0],event.values[1],event.values[2]);

		// A shake is recorded only after two changed samples in a row, and one unchanged sample
		// resets the run. For example, three changed samples call executeShakeAction on the second
		// and on the third.
		if ((!shakeInitiated) && isAccelerationChanged()) {
			shakeInitiated = true;
		} else if ((shakeInitiated) && isAccelerationChanged()) {
			executeShakeAction();
		} else if((shakeInitiated) && (!isAccelerationChanged())) {
			shakeInitiated = false;
		}
	}

	private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel) {
		if (firstUpdate) {
			xPreviousAccel = xNewAccel;
			yPreviousAccel = yNewAccel;
			zPreviousAccel = zNewAccel;
			firstUpdate = false;
		} else {
			xPreviousAccel = xAccel;
			yPreviousAccel = yAccel;
			zPreviousAccel = zAccel;
		}
		xAccel = xNewAccel;
		yAccel = yNewAccel;
		zAccel = zNewAccel;
	}

	private boolean isAccelerationChanged() {
		float deltaX = Math.abs(xPreviousAccel - xAccel);
		float deltaY = Math.abs(yPreviousAccel - yAccel);
		float deltaZ = Math.abs(zPreviousAccel - zAccel);
		// True when at least two axes moved more than 1.5 since the previous sample. For example,
		// deltas 2.0, 1.8, 0.3 pass on x and y, but 2.0, 0.3, 0.3 do not.
		return (deltaX > shakeThreshold && deltaY > shakeThreshold)
				|| (deltaX > shakeThreshold && deltaZ > shakeThreshold)
				|| (deltaY > shakeThreshold && deltaZ > shakeThreshold);
	}

	/**
	 * Synchronized with the timer task, because both read and reset lastShakeTime.
	 */
	private synchronized void executeShakeAction() {
		if( lastShakeTime == 0 )
			onShakeBegin();
		lastShakeTime = System.currentTimeMillis();
		Log.d( "executeShake", "shake");
	}
	
	private void onShakeBegin() {
		Log.d( "onShakeBegin", "shake");
		// The native call runs on the UI thread and inside DDMActivity.threadLock, serialising it
		// with other code that holds that lock.
		DDMActivity.sInstance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (DDMActivity.threadLock) {
			        nativeOnShakeBegin(nativeId);
				}						
			}
		});
	}

	private void onShakeEnd() {
		Log.d( "onShakeEnd", "shake");
		DDMActivity.sInstance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (DDMActivity.threadLock) {
					nativeOnShakeEnd(nativeId);
				}						
			}
		});
	}

	private native void nativeOnShakeBegin(long nativeId );
	private native void nativeOnShakeEnd(long nativeId );
}
