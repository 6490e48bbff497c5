/*
 * Checks a session's screen capture against a stub screen of Robolectric's default size. Before
 * each test the screen shows a red top half over a green bottom half, and a Host session is opened
 * and granted capture; after each test the control is released. The tests cover the frame buffer's
 * layout and contents, resizing, rotation, handing frames to a caller's surface, and what grabs
 * return once the projection stops.
 */
package com.lantarex.android.remote.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import stubs.CaptureGrant;
import stubs.StubScreen;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest
{
	// Robolectric's default screen.
	private static final int WIDTH = 320;
	private static final int HEIGHT = 470;
	/**
	 * RGBA byte order as the frame buffer holds it: ARGB 0xFFFF0000 reads back as ff 00 00 ff.
	 */
	private static final byte[] RED = {-1, 0, 0, -1};
	private static final byte[] GREEN = {0, -1, 0, -1};
	private static final byte[] BLUE = {0, 0, -1, -1};

	private final CaptureGrant grant = new CaptureGrant();
	private RemoteControl control;

	@Before
	public void grantCapture() throws Exception
	{
		showHalves(0xFFFF0000, 0xFF00FF00);
		control = new Host().control;
		Host.answerRequest(Activity.RESULT_OK, grant.resultData());
	}

	@After
	public void release() throws Exception
	{
		control.release();
	}

	private static void showHalves(int top, int bottom)
	{
		int[] pixels = new int[WIDTH * HEIGHT];
		Arrays.fill(pixels, 0, pixels.length / 2, top);
		Arrays.fill(pixels, pixels.length / 2, pixels.length, bottom);
		StubScreen.show(WIDTH, HEIGHT, pixels);
	}

	private static byte[] pixel(MemoryFile buffer, RemoteControl.DeviceInfo info, int x, int y) throws Exception
	{
		byte[] rgba = new byte[4];
		// Pixels are four packed bytes: x = 319, y = 234 with stride 320 starts at (234 * 320 +
		// 319) * 4 = 300796.
		buffer.readBytes(rgba, (y * info.frameBufferStride + x) * 4, 0, 4);
		return rgba;
	}

	@Test
	public void grabFillsTheFrameBufferRowByRow() throws Exception
	{
		MemoryFile buffer = control.getFrameBuffer();
		assertEquals(WIDTH * HEIGHT * 4, buffer.length());
		assertEquals(0, control.grabScreen());

		RemoteControl.DeviceInfo info = control.getDeviceInfo();
		assertEquals(WIDTH, info.frameBufferWidth);
		assertEquals(HEIGHT, info.frameBufferHeight);
		assertEquals(PixelFormat.RGBA_8888, info.frameBufferFormat);
		assertEquals(WIDTH, info.frameBufferStride);
		assertEquals(Surface.ROTATION_0, info.frameBufferRotation);
		assertEquals(WIDTH * HEIGHT * 4, info.frameBufferSize);
		// 320 * 470 / 2 = 75200 pixels is exactly 235 rows, so row 234 is the last red row and row
		// 235 the first green one.
		assertArrayEquals(RED, pixel(buffer, info, WIDTH - 1, HEIGHT / 2 - 1));
		assertArrayEquals(GREEN, pixel(buffer, info, 0, HEIGHT / 2));
	}

	@Test
	public void frameSizeRebuildsTheCaptureAndANegativeSizeIsRefused() throws Exception
	{
		MemoryFile buffer = control.getFrameBuffer();
		assertEquals(0, control.setFrameSize(WIDTH / 2, HEIGHT / 2));
		assertEquals(-1, control.setFrameSize(-1, 100));
		assertEquals(0, control.grabScreen());

		RemoteControl.DeviceInfo info = control.getDeviceInfo();
		assertEquals(WIDTH / 2, info.frameBufferWidth);
		assertEquals(HEIGHT / 2, info.frameBufferHeight);
		assertEquals(WIDTH / 2, info.frameBufferStride);
		// The buffer fetched before resizing holds the half-size frame, with its corners still red
		// and green.
		assertArrayEquals(RED, pixel(buffer, info, 0, 0));
		assertArrayEquals(GREEN, pixel(buffer, info, WIDTH / 2 - 1, HEIGHT / 2 - 1));
	}

	@Test
	public void displayRotationShowsAfterTheNextGrab() throws Exception
	{
		control.getFrameBuffer();
		control.grabScreen();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(0, control.grabScreen());
		assertEquals(Surface.ROTATION_90, control.getDeviceInfo().frameBufferRotation);
	}

	@Test
	public void aDirectSurfaceTakesTheFramesUntilItIsCleared() throws Exception
	{
		ImageReader host = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2);
		// Returns 4 here, before getFrameBuffer; the same call returns 0 once the buffer exists.
		assertEquals(4, control.setSurface(host.getSurface()));

		MemoryFile buffer = control.getFrameBuffer();
		control.grabScreen();
		assertEquals(0, control.setSurface(host.getSurface()));
		showHalves(0xFF0000FF, 0xFF0000FF);
		assertEquals(0, control.grabScreen());
		RemoteControl.DeviceInfo info = control.getDeviceInfo();
		// The grab left the old red frame in the buffer because the new blue one went to the
		// host's reader.
		assertArrayEquals(RED, pixel(buffer, info, 0, 0));
		try (Image image = host.acquireLatestImage())
		{
			byte[] rgba = new byte[4];
			image.getPlanes()[0].getBuffer().get(rgba);
			assertArrayEquals(BLUE, rgba);
		}

		// Clearing the surface sends frames back to the buffer, so the next grab copies blue into
		// it.
		assertEquals(0, control.setSurface(null));
		showHalves(0xFF0000FF, 0xFF0000FF);
		control.grabScreen();
		assertArrayEquals(BLUE, pixel(buffer, info, 0, 0));
		host.close();
	}

	@Test
	public void everyGrabFailsOnceTheSystemStopsTheProjection() throws Exception
	{
		control.getFrameBuffer();
		assertEquals(0, control.grabScreen());
		grant.stop();
		// The projection's stop callbacks are posted to the main looper and only run when it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns 4 on every grab once the projection has stopped, not just the first.
		assertEquals(4, control.grabScreen());
		assertEquals(4, control.grabScreen());
	}
}
