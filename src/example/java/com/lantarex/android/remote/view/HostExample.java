/*
 * Drives one remote-control session from the host's side and prints each result. It paints the
 * stub screen in horizontal bands, then opens a control through ViewRemoteControl and answers the
 * capture request that opening starts. Only after that are the frame buffer and grabs usable. It
 * grabs once at the default size and once after setFrameSize, loads the license files, tries one
 * key injection and releases the control.
 */
package com.lantarex.android.remote.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Display;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CaptureGrant;
import stubs.StubScreen;

/**
 * Does the host app's part, under Robolectric as the Android host, and prints what the host sees.
 * Input, as system properties: size (WxH, 0x0 for the screen's), colors (ARGB hex, shown as bands
 * from top to bottom of the stand-in screen) and licenses (files, comma-separated). Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("serviceAvailable: " + ViewRemoteControl.serviceAvailable(context));
		System.out.println("injectionSupport: "
			+ ViewRemoteControl.customStaticRequest(context, "com.lantarex.injectionSupport", new Bundle()));

		Point screen = new Point();
		((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE))
			.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(screen);
		String[] colors = System.getProperty("colors", "ffff0000,ff00ff00").split(",");
		int[] pixels = new int[screen.x * screen.y];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = Integer.parseUnsignedInt(colors[i / screen.x * colors.length / screen.y], 16);
		StubScreen.show(screen.x, screen.y, pixels);

		RemoteControl control = ViewRemoteControl.getRemoteControl(context,
			status -> System.out.println("connectionStatus: " + status), null);
		// Must follow getRemoteControl, which starts the capture request answered here.
		Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData());
		MemoryFile buffer = control.getFrameBuffer();
		System.out.println("frame buffer: " + buffer.length() + " bytes");
		grab(control, buffer);

		String[] size = System.getProperty("size", "0x0").split("x");
		System.out.println("setFrameSize: "
			+ control.setFrameSize(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
		grab(control, buffer);

		String files = System.getProperty("licenses", "");
		// An empty property would split into one empty file name, so it becomes no licenses
		// instead.
		String[] licenses = files.isEmpty() ? new String[0] : files.split(",");
		for (int i = 0; i < licenses.length; i++)
			licenses[i] = new String(Files.readAllBytes(Paths.get(licenses[i])), StandardCharsets.UTF_8);
		control.setLicenses(licenses);
		try
		{
			// Throws SecurityException unless the session finds injection allowed by the licenses
			// just set.
			control.injectKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
			System.out.println("key event injected");
		}
		catch (SecurityException e)
		{
			System.out.println("key event refused: " + e.getMessage());
		}
		control.release();
	}

	private static void grab(RemoteControl control, MemoryFile buffer) throws Exception
	{
		System.out.println("grabScreen: " + control.grabScreen());
		RemoteControl.DeviceInfo info = control.getDeviceInfo();
		System.out.println("DeviceInfo: " + info.frameBufferWidth + "x" + info.frameBufferHeight
			+ " format " + info.frameBufferFormat + " stride " + info.frameBufferStride
			+ " rotation " + info.frameBufferRotation + " size " + info.frameBufferSize);
		// The first 16 bytes are the first four pixels, printed as four 8-digit groups; a red top
		// band prints ff0000ff for each.
		byte[] first = new byte[16];
		buffer.readBytes(first, 0, 0, first.length);
		StringBuilder rgba = new StringBuilder("first pixels (RGBA):");
		for (int i = 0; i < first.length; i++)
			rgba.append(i % 4 == 0 ? " " : "").append(String.format("%02x", first[i] & 0xFF));
		System.out.println(rgba);
	}
}
