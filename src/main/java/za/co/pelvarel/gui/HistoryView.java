/*
 * Draws the history screen on a SurfaceView using a background CanvasThread that repaints about
 * every 30 ms while mRun is true, and passes touches to the same drawing object. Drawing and touch
 * handling both lock on the SurfaceHolder, so a touch is never handled in the middle of a frame.
 * The started flag makes surfaceCreated start the thread only once, while focus changes end the
 * loop and call MVCClientApplication.hist.setView. Any exception while drawing or handling a touch
 * clears and restarts the history screen.
 */
package za.co.pelvarel.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.vcc.MVCClientApplication;

class HistoryView extends SurfaceView implements SurfaceHolder.Callback 
{
	public boolean mRun = true;
	public CanvasThread thread;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * 0 means the next surfaceCreated should start the thread; 1 means it has been started.
	 */
	private byte started = 0;

	/**
	 * @see SurfaceView#SurfaceView(Context, AttributeSet)
	 */
	public HistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		thread = new CanvasThread();
		
		setFocusable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return thread.onTouch(event);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
        
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    	// Only a value of 0 starts the thread, so a repeated surfaceCreated does not start it
    	// twice.
    	switch(started)
    	{
    		case 0:
    		{
        		mRun = true;
    			thread.start();
    			started = 1;
    		}
    		break;
    	}
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
         
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {      // called when the window focus of this view changes

        if(hasFocus)
        {
        	// Regaining focus after a started run resets the flag and asks the history activity to
        	// set its view again.
        	switch(started)
        	{
        		case 1:
        		{
        			started = 0;
                	MVCClientApplication.hist.setView();
        		}
        		break;
        	}
        }
        else 
        {
            // Ends the draw loop after its current frame and puts an unstarted thread in its
            // place, which touches can still use and surfaceCreated can start.
            mRun = false;
            thread = new CanvasThread();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    class CanvasThread extends Thread
    {
		public void run()
		{
			try
			{
				while(mRun) 
				{
		            Canvas c = null;
		            try 
		            {
		                c = mSurfaceHolder.lockCanvas(null);
		                
		                // Holding the holder lock keeps onTouch from changing the drawing state
		                // while a frame is drawn.
		                synchronized(mSurfaceHolder)
		                {
		                	MVCClientApplication.hist.hist_draw.drawState(c);
		                    
		                }
		            }
		            catch(Exception e)
		            {
		            	// A failed frame clears and restarts the history activity, then goes back
		            	// to the options screen chosen by options_state; if that itself fails,
		            	// only the clear and restart are done.
		            	try
		            	{
		    				MVCClientApplication.hist.clearMemory();
		            		MVCClientApplication.hist.restart();
		            		
			    			switch(MVCClientApplication.main.options_state)
			    			{
			    				case 0:
			    					MVCClientApplication.hist.startActivity(new Intent(MVCClientApplication.hist, OptionsNormal.class));
			    					break;
			    				case 1:
			    					MVCClientApplication.hist.startActivity(new Intent(MVCClientApplication.hist, OptionsCard.class));
			    					break;
			    			}
		    				
		    				MVCClientApplication.hist.finish();
		            	}
		            	catch(Exception e1)
		            	{
		    				MVCClientApplication.hist.clearMemory();
		            		MVCClientApplication.hist.restart();
		            	}
		            }
		            finally 
		            {
		            	// lockCanvas may fail or return null, and only a canvas that was really
		            	// locked is posted.
		            	if (c != null) 
		            	{
		            		mSurfaceHolder.unlockCanvasAndPost(c);
		                }
		            }
		            try 
		            {
		                // A 30 ms pause between frames limits the loop to about 33 frames a second
		                // at most, less the drawing time.
		                Thread.sleep(30);
		            }
		            catch (InterruptedException e)
		            {
		            
		            }
		        }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		boolean onTouch(MotionEvent event)
		{
			// Uses the same lock as run so touches and frames take turns.
			synchronized(mSurfaceHolder)
			{
				try
				{
					MVCClientApplication.hist.hist_draw.onTouch(event);
				}
				catch(Exception e)
				{
        			MVCClientApplication.hist.clearMemory();
					MVCClientApplication.hist.restart();
				}
			}
			
			// Always true, so the view consumes every touch event, even one whose handling threw.
			return true;	
		}
	}
}
