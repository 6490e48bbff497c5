/*
 * Holds the state one session shares with its RemoteControlHandle. This is the default display
 * with its real size read at construction, the frame buffer file, the requested size, the last
 * seen rotation, the accepted licenses and the closed flag. Synchronized methods here and the
 * handle's synchronized blocks both lock the session itself. Subclasses supply capture, sizing,
 * surface, input and feature behaviour through the abstract hooks, which the handle calls in its
 * own order.
 */
package com.lantarex.license;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

/**
 * One remote-control session of the host. RemoteControlHandle turns the host's calls into these
 * hooks; subclasses implement them for one way of capturing the screen.
 */
public abstract class RemoteControlSession
{
  protected final Logger logger;
  protected final Context context;
  protected final RemoteControl.ICallbacks callbacks;
  /**
   * The default display's real size in pixels.
   */
  protected final Point screenSize = new Point();
  /**
   * Handed to the host by reference after fillDeviceInfo() updates it.
   */
  protected final RemoteControl.DeviceInfo deviceInfo = new RemoteControl.DeviceInfo();
  protected MemoryFile frameFile;
  /**
   * The requested frame size; 0 by 0 means the screen's own.
   */
  protected int width;
  protected int height;
  /**
   * The display's rotation as last seen, one of the Surface.ROTATION_ values.
   */
  protected int rotation;
  
  final Display display;
  /**
   * Starts empty, so injection is judged against no licenses until setLicenses runs.
   */
  Set<LicenseFile> lastLicenseFiles = Collections.emptySet();
  /**
   * Checked by the handle before every call; nothing here clears it once set.
   */
  boolean closed = false;
  
  protected RemoteControlSession(Logger logger, Context context,
    RemoteControl.ICallbacks callbacks, RemoteControl.ICustomCallbacks customCallbacks)
    throws SecurityException, RemoteControl.RemoteControlException
  {
    this.logger = logger;
    this.context = context;
    this.callbacks = callbacks;
    DisplayManager displays = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    this.display = displays.getDisplay(Display.DEFAULT_DISPLAY);
    this.display.getRealSize(this.screenSize);
  }
  
  public synchronized boolean isReady()
  {
    // Also false when the display reported a zero size, since the size is only read in the
    // constructor.
    return !this.closed && this.screenSize.x > 0 && this.screenSize.y > 0;
  }
  
  /**
   * Ends the session and releases its capture and frame buffer.
   */
  public synchronized void close()
  {
    // The flag is raised first, so the handle rejects new calls while the buffers are released.
    this.closed = true;
    releaseFrameBuffer();
  }
  
  synchronized void releaseFrameBuffer()
  {
    // The subclass gives up its capture before the shared memory it wrote into is closed. With
    // frameFile already null, a repeat call only runs releaseBuffer() again.
    releaseBuffer();
    if (this.frameFile != null)
    {
      this.frameFile.close();
      this.frameFile = null;
    }
  }
  
  /**
   * The handle sizes the new MemoryFile with this value, then calls refreshFrameBuffer.
   */
  protected abstract int getFrameBufferSize()
    throws RemoteControl.FrameBufferUnavailableException;
  
  protected abstract void releaseBuffer();
  
  /**
   * Hands the new frameFile on to the capture.
   */
  protected abstract void refreshFrameBuffer()
    throws RemoteControl.FrameBufferUnavailableException;
  
  /**
   * Returns 0 when a frame was captured.
   */
  protected abstract int captureFrame();
  
  protected abstract void fillDeviceInfo();
  
  public abstract void onKeyEvent(KeyEvent event)
    throws RemoteControl.ServiceExitedException;
  
  public abstract void onMotionEvent(MotionEvent event)
    throws RemoteControl.ServiceExitedException;
  
  /**
   * Returns 0 when the size can be used, or an error code.
   */
  protected abstract int applySize(int width, int height);
  
  protected abstract int queryFeature(int feature);
  
  protected abstract int getPixelFormat();
  
  protected abstract int setSurface(Surface surface);
  
  protected abstract void applyRotation();
  
  protected abstract boolean supportsInjection(Set<LicenseFile> lastLicenseFiles);
  
  /**
   * Names the frame buffer's shared memory.
   */
  protected abstract String getTag();
}
