/*
 * Lets a capture obtain virtual displays without knowing how screen contents are produced.
 * release() gives the source up, and a Listener hears when it stops for good.
 */
package com.lantarex.license;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

/**
 * A source of screen contents that capture displays are made from.
 */
public interface CaptureSource
{
  /**
   * Told when the source stops for good, for example when the system ends the projection.
   */
  public interface Listener
  {
    public void onStopped();
  }
  
  public VirtualDisplay createDisplay(String name, int width, int height, int dpi, Surface surface);
  
  public void release();
}
