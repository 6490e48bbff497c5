/*
 * Stand-in for the device's screen: nothing renders a VirtualDisplay under Robolectric. It holds the
 * pixels a caller puts on it and posts a frame to a VirtualDisplay's surface when the display is
 * made or its surface is set, and to every live one when the pixels change. Images read from those
 * surfaces hand the pixels out, scaled to the image's size, as their RGBA_8888 plane. Its shadows
 * are registered in robolectric.properties.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class StubScreen
{
	private static int width = 1;
	private static int height = 1;
	private static int[] pixels = {0xFF000000};
	private static final List<VirtualDisplay> displays = new ArrayList<>();

	private StubScreen()
	{
	}

	/** Puts width x height ARGB colours, row by row, on the screen. */
	public static synchronized void show(int width, int height, int[] argb)
	{
		StubScreen.width = width;
		StubScreen.height = height;
		pixels = argb.clone();
		for (VirtualDisplay display : displays)
			post(display.getSurface());
	}

	private static void post(Surface surface)
	{
		if (surface == null)
			return;
		Canvas canvas = surface.lockCanvas(null);
		surface.unlockCanvasAndPost(canvas);
	}

	/** The screen scaled to w x h, as RGBA_8888 bytes. */
	private static synchronized ByteBuffer rgba(int w, int h)
	{
		ByteBuffer out = ByteBuffer.allocate(w * h * 4);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int argb = pixels[(y * height / h) * width + x * width / w];
				out.put((byte)(argb >> 16)).put((byte)(argb >> 8)).put((byte)argb).put((byte)(argb >>> 24));
			}
		}
		out.rewind();
		return out;
	}

	@Implements(VirtualDisplay.class)
	public static class ShadowVirtualDisplay
	{
		@RealObject
		private VirtualDisplay real;

		@Implementation
		protected void __constructor__(DisplayManagerGlobal global, Display display,
			IVirtualDisplayCallback token, Surface surface)
		{
			Shadow.invokeConstructor(VirtualDisplay.class, real,
				ClassParameter.from(DisplayManagerGlobal.class, global),
				ClassParameter.from(Display.class, display),
				ClassParameter.from(IVirtualDisplayCallback.class, token),
				ClassParameter.from(Surface.class, surface));
			synchronized (StubScreen.class)
			{
				displays.add(real);
				// A real VirtualDisplay posts nothing when it is built. This shadow posts a frame
				// at once, so an ImageReader behind the surface has an image to acquire.
				post(surface);
			}
		}

		@Implementation
		protected void setSurface(Surface surface)
		{
			reflector(DisplayReflector.class, real).setSurface(surface);
			synchronized (StubScreen.class)
			{
				post(surface);
			}
		}

		@Implementation
		protected void release()
		{
			reflector(DisplayReflector.class, real).release();
			synchronized (StubScreen.class)
			{
				displays.remove(real);
			}
		}
	}

	@ForType(VirtualDisplay.class)
	interface DisplayReflector
	{
		@Direct
		void setSurface(Surface surface);

		@Direct
		void release();
	}

	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage
	{
		@Implementation
		protected Image.Plane[] getPlanes()
		{
			// The row stride here is exactly width × 4. Real images may pad their rows, so readers
			// must still step by getRowStride and not by the width.
			final int rowStride = getWidth() * 4;
			final ByteBuffer buffer = rgba(getWidth(), getHeight());
			return new Image.Plane[] {new Image.Plane()
			{
				@Override
				public int getRowStride()
				{
					return rowStride;
				}

				@Override
				public int getPixelStride()
				{
					return 4;
				}

				@Override
				public ByteBuffer getBuffer()
				{
					return buffer;
				}
			}};
		}
	}
}
