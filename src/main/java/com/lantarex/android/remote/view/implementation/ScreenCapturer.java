package com.lantarex.android.remote.view.implementation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import com.lantarex.license.CaptureSource;
import com.lantarex.license.MediaCapture;
import com.lantarex.license.ProjectionToken;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Screen capturer that rebuilds its MediaCapture whenever the requested size or effective rotation
 * changes. Frames go either into the shared frame buffer or straight into a caller-supplied
 * Surface.
 */
class ScreenCapturer
  implements FrameCapture, CaptureSource.Listener
{
	protected final static Logger logger = Logger.getLogger("com.lantarex.vrcs");
	
	protected MediaCapture capture; 
	protected Context context;
	protected Object lock;

	protected boolean stopped = false;

	protected MediaCapture.FrameBuffer frameBuffer;
	protected int frameBufferSize;
	
	protected boolean directSurface;
	
	protected Point requestedSize; // What the client wants
	protected int rotation;
	
	protected Point currentSize; // Currently configured capturer width/height
	protected int currentRotation;
	
	protected Point screenSize; // Actual physical screen width/height
	protected boolean transposed; // Display is rotated 90 or 270
	
	ScreenCapturer(Context context, Object lock, Point screen_size)
	{
		this.context = context;
		this.lock = lock;
		
		screenSize = screen_size;

		requestedSize = new Point();
		
		currentSize = new Point();
		// -1 matches no display rotation, so the first configuration always builds a capture.
		currentRotation = -1;
		rotation = 0;
		transposed = false;
		
		frameBuffer = new MediaCapture.FrameBuffer();
	}

	private int applyConfiguration()
	{
		Point size = new Point(requestedSize);
		
		if (size.x == 0 || size.y == 0)
		{
			// Angle-agnostic request - go with physical current screen
			// dimensions
	
			if (transposed && (rotation & 1) != 0)
			{
				size.set(screenSize.y, screenSize.x);
			}
			else
			{
				size.set(screenSize.x, screenSize.y);
			}
		}
		
		/*
		 	If we transposed the screen size, then what we fetch is already
		 	oriented - display should not rotate it again if we tell the
		 	display that it is the other way around.
		 * */
		int display_rotation = !transposed ? rotation : 0;
			
		// Recreated only on change: a repeated 1080x1920 request at the same rotation reuses the
		// running capture.
		if (capture == null ||
		    currentRotation != display_rotation ||
		    !currentSize.equals(size.x, size.y))
		{
			if (capture != null)
			{
				// The surface is detached before release. directSurface is reset so captureFrame
				// copies frames again until a new surface is set.
				capture.setSurface(null);
				directSurface = false;
				capture.release();
				capture = null;
			}
	
			try
			{
				capture = new MediaCapture(context, lock,
				  new ProjectionToken(context, this), frameBuffer);

				capture.setWidth(size.x);
				capture.setHeight(size.y);
				capture.setRotation(display_rotation);
				capture.start();

				// Recorded only after start() succeeds, so a failed setup is retried on the next
				// frame.
				currentSize.set(size.x, size.y);
				currentRotation = display_rotation;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error setting up capture", e);
				
				// release() clears capture, so the next call rebuilds from scratch.
				release();
				
				return 4;
			}
		}
		return 0;
	}
	
	@Override
	public int getFrameSizeBytes(RemoteControl.DeviceInfo info)
	{
		/*
		 	Reports the frame buffer size based on an assumption
		 	that the screen won't be resized.
		 * */
		
		PixelFormat pixelFormat = new PixelFormat();
		
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pixelFormat);

		// Example: 1080x1920 at RGBA_8888 (4 bytes per pixel) gives 8,294,400 bytes.
		return screenSize.y * screenSize.x * pixelFormat.bytesPerPixel;
	}
	
	@Override
	public void setFrameBuffer(MemoryFile file, int fileSize)
	{
		frameBuffer.setFile(file);
		
		frameBufferSize = fileSize;
	}

	@Override
	public int captureFrame(int requested_width, int requested_height)
	{
		// Set by onStopped when the projection ends. Nothing resets it, so every later call
		// releases and returns 4.
		if (stopped)
		{
			logger.info("Media Projection stopped, stopping capture");
			
			release();
			
			return 4;
		}

		requestedSize.set(requested_width, requested_height);
		
		int ret = applyConfiguration();
		
		if (ret != 0)
			return ret;
		
		if (directSurface)
		{
			// We're rendering directly into the Surface provided by the caller
			// so there's nothing more to do
		}
		else
		{
			try
			{
				capture.capture(false);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception capturing", e);
				
				release();
				
				return 4;
			}
		}
		
		return 0;
	}

	@Override
	public int validateSize(int width, int height)
	{
		if (width < 0 || height < 0)
			return -1;
		return 0;
	}

	@Override
	public void fillDeviceInfo(RemoteControl.DeviceInfo dest, int width, int height)
	{
		// Values come from the current capture configuration, not from the
		// requested dimensions
		dest.frameBufferRotation = capture.getRotation();
		dest.frameBufferWidth = capture.getWidth();
		dest.frameBufferHeight = capture.getHeight();
		dest.frameBufferFormat = capture.getFormat();
		dest.frameBufferStride = capture.getStride();
		dest.frameBufferSize = frameBuffer.getData() == null ?
		  0 : frameBuffer.getData().length();
	}

	@Override
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}

	@Override
	public int setSurface(Surface surface)
	{
		if (capture == null)
		{
			logger.severe("Cannot set direct capture surface -- invalid state");
			
			// With no capture yet, clearing the surface counts as success; setting one fails with
			// 4.
			return surface == null ?
					0 : 4;
		}
		
		capture.setSurface(surface);
		
		directSurface = surface != null;
		
	    return 0;
	}

	@Override
	public void release()
	{
		if (capture != null)
		{
			capture.release();
			capture = null;
		}
		
		frameBufferSize = 0;
	}

	@Override
	public void onStopped()
	{
		// Uses the same lock object that is handed to each MediaCapture.
		synchronized (lock)
		{
			stopped = true;
		}
	}
}
