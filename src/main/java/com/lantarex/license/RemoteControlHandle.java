/*
 * Adapts the host-facing RemoteControl calls to one RemoteControlSession. Every call first checks
 * that the session is still open. Calls that touch capture state then run under the session's
 * monitor, the same lock its synchronized methods use, and pass the session's results through.
 * Licenses are parsed here into the session's set, which the injection calls consult before
 * forwarding events.
 */
package com.lantarex.license;

import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the host holds: each of its calls runs on the session, and after release() every call throws
 * ServiceExitedException.
 */
public class RemoteControlHandle
  extends RemoteControl
{
  private final RemoteControlSession session;
  
  public RemoteControlHandle(RemoteControlSession session)
    throws SecurityException, RemoteControl.RemoteControlException
  {
    this.session = session;
  }
  
  /**
   * Reads the session's closed flag, so after close every method throws ServiceExitedException, a
   * second release() included.
   */
  private RemoteControlSession open()
    throws RemoteControl.ServiceExitedException
  {
    if (this.session.closed) {
      throw new RemoteControl.ServiceExitedException();
    }
    return this.session;
  }
  
  @Override
  public RemoteControl.DeviceInfo getDeviceInfo()
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    synchronized (s)
    {
      s.fillDeviceInfo();
      // Returns the session's single DeviceInfo object, refilled on each call, so a result kept
      // from an earlier call changes too.
      return s.deviceInfo;
    }
  }
  
  @Override
  public MemoryFile getFrameBuffer()
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    synchronized (s)
    {
      // Created once at getFrameBufferSize() bytes and handed to the capture. Later calls return
      // the same file until releaseFrameBuffer closes it.
      if (s.frameFile == null)
      {
        try
        {
          s.frameFile = new MemoryFile(s.getTag(), s.getFrameBufferSize());
        }
        catch (IOException ex)
        {
          throw new RemoteControl.FrameBufferUnavailableException();
        }
        s.refreshFrameBuffer();
      }
      return s.frameFile;
    }
  }
  
  @Override
  public void releaseFrameBuffer()
    throws RemoteControl.RemoteControlException
  {
    open().releaseFrameBuffer();
  }
  
  @Override
  public int grabScreen()
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    synchronized (s)
    {
      // Rotation is polled only here, so a turn of the display is applied before, and reported
      // after, the next grab.
      int rotation = s.display.getRotation();
      if (rotation != s.rotation)
      {
        s.rotation = rotation;
        s.applyRotation();
      }
      return s.captureFrame();
    }
  }
  
  @Override
  public int setFrameSize(int width, int height)
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    synchronized (s)
    {
      int ret = s.applySize(width, height);
      // A refused size keeps the previous one: if applySize returns -1 for (-1, 100), width and
      // height stay at the 160 by 235 set earlier.
      if (ret == 0)
      {
        s.width = width;
        s.height = height;
      }
      return ret;
    }
  }
  
  @Override
  public int setSurface(Surface surface)
    throws RemoteControl.RemoteControlException
  {
    return open().setSurface(surface);
  }
  
  @Override
  public void injectKeyEvent(KeyEvent event)
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    checkInjection(s);
    s.onKeyEvent(event);
  }
  
  @Override
  public void injectMotionEvent(MotionEvent event)
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    checkInjection(s);
    s.onMotionEvent(event);
  }
  
  private static void checkInjection(RemoteControlSession s)
  {
    // Judged on the last set passed to setLicenses, which is empty before any call.
    if (!s.supportsInjection(s.lastLicenseFiles)) {
      throw new SecurityException("No license allows input injection");
    }
  }
  
  /**
   * Keeps the licenses that load and are within expiry; the rest are logged and left out.
   */
  @Override
  public void setLicenses(String[] licenses)
    throws RemoteControl.RemoteControlException
  {
    RemoteControlSession s = open();
    Set<LicenseFile> loaded = new HashSet<LicenseFile>();
    for (String text : licenses)
    {
      // Each text gets a fresh parser, so one malformed license cannot affect the others.
      LicenseFile file = new RsaLicenseFile();
      try
      {
        file.load(new ByteArrayInputStream(text.getBytes()));
        if (file.isWithinExpiry()) {
          loaded.add(file);
        } else {
          s.logger.warning("License expired:\n" + file);
        }
      }
      catch (LicenseException ex)
      {
        s.logger.warning("License refused: " + ex.getMessage());
      }
    }
    // Replaces the whole set even when nothing loaded, so passing no valid licenses withdraws any
    // earlier permission.
    s.lastLicenseFiles = loaded;
  }
  
  @Override
  public int queryFeature(int feature)
    throws RemoteControl.RemoteControlException
  {
    return open().queryFeature(feature);
  }
  
  @Override
  public int getPixelFormat()
    throws RemoteControl.RemoteControlException
  {
    return open().getPixelFormat();
  }
  
  @Override
  public void release()
    throws RemoteControl.RemoteControlException
  {
    open().close();
  }
}
