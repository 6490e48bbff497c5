/*
 * Keeps the one user-granted MediaProjection in a static field that every capture shares, guarded
 * by the class lock. start() installs it from the permission result and stop() ends it. Each
 * instance snapshots the current projection when constructed, creates mirroring displays from it,
 * and forwards its stop to a listener until release().
 */
package com.lantarex.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

/**
 * The MediaProjection granted by the user, held for all sessions until stopped. Each instance is one
 * capture's hold on that projection, and tells its listener when the projection stops.
 */
public class ProjectionToken
  implements CaptureSource
{
  private static MediaProjection projection = null;
  
  private final MediaProjection hold;
  private final MediaProjection.Callback callback;
  
  public static synchronized boolean isActive()
  {
    return projection != null;
  }
  
  // Turns the permission result into the projection; it stays null if the result grants nothing.
  public static synchronized void start(Context context, Intent data)
  {
    MediaProjectionManager manager =
      (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // Whatever the manager returns replaces the shared field, so a grant that yields null also
    // clears an earlier projection.
    final MediaProjection started = manager.getMediaProjection(Activity.RESULT_OK, data);
    projection = started;
    if (started != null) {
      // A projection the system stops is no longer active.
      started.registerCallback(new MediaProjection.Callback()
      {
        @Override
        public void onStop()
        {
          synchronized (ProjectionToken.class)
          {
            // Compared by identity, so a late stop of a replaced projection leaves the newer one
            // in place.
            if (projection == started) {
              projection = null;
            }
          }
        }
      }, new Handler(context.getMainLooper()));
    }
  }
  
  public static synchronized void stop()
  {
    if (projection != null)
    {
      MediaProjection stopping = projection;
      // The field is cleared before stop(), so isActive() is already false and the callback's
      // identity check finds nothing to clear.
      projection = null;
      stopping.stop();
    }
  }
  
  public ProjectionToken(Context context, final CaptureSource.Listener listener)
  {
    synchronized (ProjectionToken.class)
    {
      this.hold = projection;
    }
    // Fails when nothing has been granted or the projection has already stopped.
    if (this.hold == null) {
      throw new IllegalStateException("No active MediaProjection");
    }
    this.callback = new MediaProjection.Callback()
    {
      @Override
      public void onStop()
      {
        listener.onStopped();
      }
    };
    this.hold.registerCallback(this.callback, new Handler(context.getMainLooper()));
  }
  
  @Override
  public VirtualDisplay createDisplay(String name, int width, int height, int dpi, Surface surface)
  {
    return this.hold.createVirtualDisplay(name, width, height, dpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
  }
  
  @Override
  public void release()
  {
    // Only drops this token's callback; the shared projection keeps running for other captures.
    this.hold.unregisterCallback(this.callback);
  }
}
