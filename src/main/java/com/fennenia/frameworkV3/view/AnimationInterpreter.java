/*
 * Eases a value from start to end: the speed begins at the given speed and falls linearly to zero,
 * so the value slows into end. Call Next each frame and read Cur until Next returns false.
 */
package com.fennenia.frameworkV3.view;

public class AnimationInterpreter
{
	long startTime;
	float mCur;
	float mEnd;
	float mStart;
	float mDel;
	float mStartSpeed;
	float mDur;
	int mDirection;
	
	public AnimationInterpreter(float start, float end, float speed)
	{
		mStart = start;
		mDel = end - start;
		
		mCur = start;
		mEnd = end;

		// A linearly falling speed covers speed*mDur/2, so twice distance/speed ends exactly at
		// end: start 0, end 100, speed 50 gives mDur 4 s. Equal start and end give 0, so the first
		// Next finishes.
		mDur = ( start == end ) ? 0 : Math.abs( ( start - end ) / speed) * 2;
		mStartSpeed = speed;
		
		startTime = System.currentTimeMillis();
		
		mDirection = (mDel > 0) ? 1 : -1;
	}
	
	public boolean Next()
	{
		long curTime = System.currentTimeMillis();
		
		float totalTimeSec = (curTime - startTime) / 1000.0f;
		
		if ( ( totalTimeSec >= mDur ) )
		{
			mCur = mEnd;
			return false;
		}
		
		// speed falls linearly from mStartSpeed to zero at mDur:
		// offset = mStartSpeed * x - mStartSpeed * x * x / (2 * mDur)
		float a = (-mStartSpeed * totalTimeSec * totalTimeSec)/(mDur * 2);

		// With those numbers at 2 s, a = -50*4/8 = -25 and mCur = 100 - 25 = 75; at 4 s it reaches
		// 100.
		mCur = a + mStartSpeed * totalTimeSec;
		mCur = mCur * mDirection + mStart;
		
		return	true;
	}
	
	public float Cur()
	{
		return	mCur;
	}
}
