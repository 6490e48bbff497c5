/*
 * Shows the system screen-capture consent dialog from a translucent activity. It hands the
 * returned Intent, or null on refusal or launch failure, to ProjectionControl.onProjectionResult.
 * A static flag stops a second launch from opening another dialog while one is pending. The
 * activity finishes itself before it passes on the result.
 */
package com.lantarex.android.remote.view.implementation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import java.util.logging.Logger;

/*
 *  Asks the user for MediaProjection permission and passes the result
 *  on to ProjectionControl.
 * */
public class MediaProjectionActivity extends Activity
{
	final static private Logger logger = Logger.getLogger("com.lantarex.vrcs");
	
	/**
	 * Shared across instances. It is set only after startActivityForResult succeeds and is cleared
	 * when the matching result arrives, so a launch in between neither asks again nor finishes.
	 */
	static private boolean requestActive = false; 

	@Override
	public void onCreate(Bundle b)
	{		
		// Set before super.onCreate so the theme applies to the window being created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		
		super.onCreate(b);
		
		if (requestActive)
		{
			// A request is already showing; this activity stays open
			logger.info("Not requesting MediaProjection - already active");
		}
		else
		{
			requestCapture();
		}
	}
	
	private void requestCapture()
	{
		try
		{
			MediaProjectionManager manager =
			  (MediaProjectionManager)getSystemService(
			  Context.MEDIA_PROJECTION_SERVICE);
	
			logger.info("Starting screen capture request activity");
	
		    startActivityForResult(manager.createScreenCaptureIntent(),
		      1);

		    requestActive = true;
		}
	    catch (ActivityNotFoundException e)
	    {
	    	logger.severe("Unable to find screen capture request activity");
	    	
	    	finish();

	    	ProjectionControl.onProjectionResult(null);
	    }
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Results with any other request code are ignored and leave requestActive set.
	    if (requestCode != 1)
	    {
	    	logger.severe("Unknown request code: " + requestCode);
	    	return;
	    }
	    
	    requestActive = false;

	    if (resultCode != RESULT_OK)
	    {
	    	logger.info("MediaProjection request result is failure");
	    	
	    	finish();

	        ProjectionControl.onProjectionResult(null);
	    }
	    else
	    {
	    	logger.info("MediaProjection request result is OK");
	    	
	    	finish();

	        ProjectionControl.onProjectionResult(data);
	    }
	}
}
