package com.fennenia.frameworkV3.opengl;

/**
 * 
 * Drives the frame loop of a DDMTextureView while it is active
 */
class GLProducerThread extends Thread
{
	DDMTextureView	mView;
	final Object	waitingObj = new Object();
	boolean			mContinue = true;
    boolean     	mPaused = false;
    boolean     	mRequestPause = false;
	
	public GLProducerThread(DDMTextureView view)
	{
		mView = view;
	}
	
	public void		finish()
	{
		mContinue = false;
        // A paused thread is blocked in wait and must be woken to see mContinue false and exit.
        if(mRequestPause)
        {	// unfreeze the thread
        	onResume();
        }
    }
	
    public void		onPause()
    {
    	// Only a request: the loop picks it up at its next iteration, so one more frame may be
    	// drawn.
    	mRequestPause = true;
    }
    
    public void		onResume()
    {
    	mRequestPause = false;
    	synchronized (waitingObj) 
    	{
    		waitingObj.notifyAll();
		}
    }
	
	@Override
	public void run() 
	{
		if(mContinue)
			mView.init();
		
		while (mContinue) 
		{
			synchronized (waitingObj) 
			{
				if(mPaused != mRequestPause)
					mPaused = mRequestPause;
				
	    		while(mPaused)	// caution!! this.mPaused can be changed here
	    		{
	    			try 
					{
    					waitingObj.wait();
					} 
	    			catch (InterruptedException e) 
	    			{
						e.printStackTrace();
					}
    				// Re-read after every wakeup, so a spurious wake keeps the thread paused and
    				// only a resume ends the wait.
    				mPaused = mRequestPause;
    			}
    		}
			
			if(mContinue)
				mView.drawFrame();
			
			try 
			{
				if(mContinue) // can be changed in finish()
					sleep(16);	// about 60fps
			} 
			catch (InterruptedException e) {}
		}
		
		// clean up the context
		mView.destoryGL();
	}
}
