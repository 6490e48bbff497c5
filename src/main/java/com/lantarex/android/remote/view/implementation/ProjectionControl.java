/*
 * Runs a screen-projection remote-control session. It picks a ScreenCapturer backend, which needs
 * API 21 or later, then either reuses an active MediaProjection token or launches
 * MediaProjectionActivity to get one, and reports 0 or 3 through callbacks.connectionStatus. The
 * static instance and projectionRequested fields, guarded by projectionLock, record which session
 * owns the token and whether a dialog is pending, and onProjectionResult routes the dialog's
 * answer to that owner. The frame-buffer hooks forward to the capture backend, and key and motion
 * events are ignored.
 */
package com.lantarex.android.remote.view.implementation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.lantarex.license.KnownFeatures;
import com.lantarex.license.LicenseFile;
import com.lantarex.license.ProjectionToken;
import com.lantarex.license.RemoteControlSession;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectionControl extends RemoteControlSession
{
	final static private Logger logger = Logger.getLogger("com.lantarex.vrcs");

	@SuppressLint("StaticFieldLeak")
    static private ProjectionControl instance = null;
	/**
	 * True from the launch of MediaProjectionActivity until onProjectionResult consumes its
	 * answer, so concurrent sessions share one dialog.
	 */
	static private boolean projectionRequested = false;

	static private Object projectionLock = new Object();

	/**
	 * Set in requestProjection; the frame hooks below assume it is non-null.
	 */
	private FrameCapture capture;

	/**
	 * Reads Build.SUPPORTED_ABIS through reflection and returns an empty array if the field is
	 * missing or inaccessible.
	 */
	@TargetApi(21)
	static private String[] getSupportedAbis()
    {
        try
        {
            Field f = Build.class.getField("SUPPORTED_ABIS");

            return (String[])f.get(null);
        }

        catch (NoSuchFieldException e)
        {
            return new String[0];
        }

        catch (IllegalAccessException e)
        {
            return new String[0];
        }
    }

    static private String[] getLegacyAbis()
    {
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    static private String[] getAbis()
    {
        if (Build.VERSION.SDK_INT >= 21)
            return getSupportedAbis();
        else
            return getLegacyAbis();
    }

    /**
     * Records the SDK level, release and ABI list to help diagnose why no capture backend could be
     * built.
     */
    static private void logCaptureFailure(String type, Exception e)
    {
        logger.log(Level.SEVERE, "No suitable " + type + " found");
        logger.severe("SDK_INT: " + Build.VERSION.SDK_INT);
        logger.severe("RELEASE: " + Build.VERSION.RELEASE);
        logger.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
    }
	
	/**
	 * Returns null below API 21 or when the ScreenCapturer constructor throws, so callers treat
	 * null as no capture available.
	 */
	static private FrameCapture createCapture(Context context,
	  Object lock, Point screenSize)
	{
	    try
	    {
            if (Build.VERSION.SDK_INT < 21)
                return null;

            return new ScreenCapturer(context, lock, screenSize);
	    }
	    catch (Exception e)
	    {
	        logCaptureFailure("screen capture", e);
	        return null;
	    }
	}
	
	// Called by MediaProjectionActivity with the permission result
	static void onProjectionResult(Intent data)
	{
		ProjectionControl remote = null;
		
		synchronized (projectionLock)
		{
			// Drops answers that arrive when no request is pending.
			if (!projectionRequested)
			{
				logger.severe("Unexpected MediaProjection result");
				return;
			}
	
			// Cleared before the instance check, so a later session can start a fresh request even
			// when this answer is discarded.
			projectionRequested = false;

			if (instance == null)
			{
				logger.warning("Stale MediaProjection result");
				return;
			}

			remote = instance;
		}

		// Called outside projectionLock: close takes the session monitor and then projectionLock,
		// so taking them in the opposite order here could deadlock.
		remote.handleProjectionResult(data);
	}
	
	public static boolean isAvailable(Context ctx)
	{
		// Builds a throwaway backend with a fresh lock and a zero point only to see whether
		// construction succeeds.
		return createCapture(ctx, new Object(), new Point()) != null;
	}
	
	public static Bundle customRequest(Context ctx,
	  String extension_type, Bundle request)
	{
	  	final String INJECTION_SUPPORT = "com.lantarex.injectionSupport";
	  	final String MOTION = "motion";
	  	final String KEY = "key";

		// Only the injection-support type gets a reply, with both motion and key reported false.
		// Any other type returns null, and a null extension_type throws NullPointerException.
		if (extension_type.equals(INJECTION_SUPPORT))
		{
			Bundle ret = new Bundle();
	
			ret.putBoolean(MOTION, false);
			ret.putBoolean(KEY, false);
			
			return ret;
		}
		
		return null;
	}

	public void requestProjection()
	{
		if (!isReady())
		{
			callbacks.connectionStatus(3);
			return;
		}
		
		// Passing this session as the lock makes the capturer's onStopped synchronize on the same
		// monitor as this class's synchronized methods.
		capture = createCapture(context, this, screenSize);
		
		if (capture == null)
		{
			callbacks.connectionStatus(3);
			return;
		}

		// An active token from an earlier session is reused without showing the permission dialog
		// again; this session becomes its owner, as below.
		if (ProjectionToken.isActive())
		{
			logger.info("Already have MediaProjection token, no need to request again");

			synchronized(projectionLock)
			{
			    instance = this;
			}
			
			callbacks.connectionStatus(0);
			
			return;
		}
		
		// The newest instance takes over any request already underway and
		// is the one notified of its result.

		synchronized(projectionLock)
		{
		    instance = this;

		    // A dialog is already pending. Because instance now points here, its answer goes to
		    // this session, and no status is reported until then.
		    if (projectionRequested)
		    {
		        logger.warning(
		          "Another instance is obtaining a MediaProjection, reusing request");

		        return;
		    }
		    
	        Intent intent = new Intent(context, MediaProjectionActivity.class);
	        // NEW_TASK lets the launch succeed when context is not an Activity.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	    	try
	    	{
	    		logger.info("Requesting MediaProjection token");
	    		
	    		projectionRequested = true;
	    		context.startActivity(intent);
	    	}
	    	catch (ActivityNotFoundException e)
	    	{
	    		logger.severe("Unable to find MediaProjectionActivity");
	    		
	    		// Reset so that a later request can try again.
	    		projectionRequested = false;
	    		callbacks.connectionStatus(3);
	    	}
	    }
	}

	@Override
	public synchronized void close()
	{
		super.close();

		synchronized (projectionLock)
		{
			// A session that a newer one has replaced leaves instance and the token alone.
			if (instance == this)
			{
				instance = null;

				// Only the current instance stops the MediaProjection
				ProjectionToken.stop();
			}
		}
	}

	private synchronized void handleProjectionResult(Intent intent)
	{
		if (intent == null)
		{
			logger.info("MediaProjection request failed");
	
			callbacks.connectionStatus(3);
		}
		else
		{
			logger.info("MediaProjection request succeeded");

			ProjectionToken.start(context, intent);

			// start may leave the token inactive without throwing, so the state is checked again
			// before success is reported.
			if (!ProjectionToken.isActive())
			{
				logger.info("MediaProjection failed to start");

				callbacks.connectionStatus(3);
			}
			else callbacks.connectionStatus(0);
		}
	}

	@Override
	protected int getFrameBufferSize()
	  throws RemoteControl.FrameBufferUnavailableException
	{
		if (!isReady())
			throw new RemoteControl.FrameBufferUnavailableException();
		
		// The capturer sizes this from the physical screen at RGBA_8888, not from the requested
		// width and height.
		return capture.getFrameSizeBytes(deviceInfo);
	}

	@Override
	protected void releaseBuffer()
	{
		try
		{
			capture.release();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "RemoteControl: exception", e);
		}
	}

	@Override
	protected void refreshFrameBuffer()
	  throws RemoteControl.FrameBufferUnavailableException
	{
		// The full length of the base session's shared memory file is passed as the usable size.
		capture.setFrameBuffer(frameFile, frameFile.length());
	}

	@Override
	protected synchronized int captureFrame()
	{
		return capture.captureFrame(width, height);
	}

	@Override
	protected synchronized void fillDeviceInfo()
	{
		capture.fillDeviceInfo(deviceInfo, width, height);
	}

	@Override
	public synchronized void onKeyEvent(KeyEvent event)
	  throws RemoteControl.ServiceExitedException
	{
	}

	@Override
	public synchronized void onMotionEvent(MotionEvent event)
	  throws RemoteControl.ServiceExitedException
	{
	}
	
	public ProjectionControl(Context context,
	  RemoteControl.ICallbacks callbacks,
	  RemoteControl.ICustomCallbacks customCallbacks)
	  throws SecurityException, RemoteControl.RemoteControlException
	{
		super(logger, context, callbacks, customCallbacks);
	}

	@Override
	protected synchronized int applySize(int width, int height)
	{
		return capture.validateSize(width, height);
	}

	@Override
	protected synchronized int queryFeature(int feature)
	{
		return 6;
	}

	@Override
	protected synchronized int getPixelFormat()
	{
		return 6;
	}

	@Override
	protected int setSurface(Surface surface)
	{
		return capture.setSurface(surface);
	}

	@Override
	protected void applyRotation()
	{
		capture.setRotation(rotation);
	}

	@Override
	protected boolean supportsInjection(Set<LicenseFile> last_license_files)
	{
		// Returns true as soon as any license file provides the INJECTION feature code; an empty
		// set yields false.
		for (LicenseFile f : last_license_files)
		{
			int[] provides = f.getProvides();
			
			for (int feature : provides)
			{
				if (feature == KnownFeatures.INJECTION.getCode())
					return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected String getTag()
	{
		return "RVS";
	}
}
