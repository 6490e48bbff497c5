/*
 * Sizes, starts and reads one screen capture for a session. Callers set width, height and
 * rotation, then call start(), which builds the reader and the projection's display at that size.
 * The FrameBuffer's file must be set before capture() is called. All display and reader work runs
 * under the lock passed in, which the caller may share, and release() also ends this capture's
 * hold on its ProjectionToken.
 */
package com.lantarex.license;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.MemoryFile;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One capture of the screen at a fixed size: a VirtualDisplay of the projection renders into an
 * RGBA_8888 ImageReader, or into a surface the caller supplies, and capture() copies the latest
 * image row by row into the frame buffer.
 */
public class MediaCapture
{
  /**
   * The shared memory that captured frames are copied into.
   */
  public static class FrameBuffer
  {
    private MemoryFile file;
    
    public void setFile(MemoryFile file)
    {
      this.file = file;
    }
    
    public MemoryFile getData()
    {
      return this.file;
    }
  }
  
  private static final int BYTES_PER_PIXEL = 4;
  
  private final Context context;
  private final Object lock;
  private final ProjectionToken token;
  private final FrameBuffer frameBuffer;
  private int width;
  private int height;
  private int rotation;
  private ImageReader reader;
  private VirtualDisplay display;
  
  public MediaCapture(Context context, Object lock, ProjectionToken token, FrameBuffer frameBuffer)
  {
    this.context = context;
    this.lock = lock;
    this.token = token;
    this.frameBuffer = frameBuffer;
  }
  
  public void start()
  {
    synchronized (this.lock)
    {
      // Up to two images are buffered. acquireLatestImage in capture() drops the older ones, so
      // only the newest frame is copied.
      this.reader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 2);
      this.display = this.token.createDisplay("ScreenCapture", this.width, this.height,
        this.context.getResources().getDisplayMetrics().densityDpi, this.reader.getSurface());
    }
  }
  
  /**
   * Copies the latest image into the frame buffer. With none since the last call the buffer keeps
   * its frame, unless one is required.
   */
  public void capture(boolean required)
    throws IOException
  {
    synchronized (this.lock)
    {
      Image image = this.reader.acquireLatestImage();
      if (image == null)
      {
        if (required) {
          throw new IOException("No frame available");
        }
        return;
      }
      try
      {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer pixels = plane.getBuffer();
        MemoryFile file = this.frameBuffer.getData();
        // Rows are copied one at a time because the plane's row stride can exceed width * 4
        // through padding, while frame buffer rows are packed.
        byte[] row = new byte[this.width * BYTES_PER_PIXEL];
        for (int y = 0; y < this.height; y++)
        {
          pixels.position(y * plane.getRowStride());
          pixels.get(row);
          // The destination offset is y * width * 4: at width 320, row 2 starts at byte 2560 of
          // the file.
          file.writeBytes(row, 0, y * getStride() * BYTES_PER_PIXEL, row.length);
        }
      }
      finally
      {
        image.close();
      }
    }
  }
  
  /**
   * A null surface sends frames back to the frame buffer's reader.
   */
  public void setSurface(Surface surface)
  {
    synchronized (this.lock)
    {
      // Needs start() first. While a caller's surface is attached the reader gets no new images,
      // so capture(false) leaves the last frame in the buffer.
      this.display.setSurface(surface != null ? surface : this.reader.getSurface());
    }
  }
  
  public void release()
  {
    synchronized (this.lock)
    {
      // The display is released before the reader whose surface it renders into. Nulling both lets
      // a repeated release skip them.
      if (this.display != null)
      {
        this.display.release();
        this.display = null;
      }
      if (this.reader != null)
      {
        this.reader.close();
        this.reader = null;
      }
      this.token.release();
    }
  }
  
  public void setWidth(int width)
  {
    this.width = width;
  }
  
  public void setHeight(int height)
  {
    this.height = height;
  }
  
  public void setRotation(int rotation)
  {
    // Only stored and reported; capture() copies pixels the same way whatever the rotation.
    this.rotation = rotation;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public int getHeight()
  {
    return this.height;
  }
  
  public int getRotation()
  {
    return this.rotation;
  }
  
  public int getFormat()
  {
    return PixelFormat.RGBA_8888;
  }
  
  /**
   * The frame buffer's row length, in pixels.
   */
  public int getStride()
  {
    return this.width;
  }
}
