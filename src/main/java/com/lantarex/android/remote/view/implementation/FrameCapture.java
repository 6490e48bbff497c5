/*
 * Declares the capture backend that ProjectionControl drives. It sizes and attaches the shared
 * frame buffer, captures frames at a requested size, reports the resulting geometry, can render
 * into a caller's Surface, and releases its resources.
 */
package com.lantarex.android.remote.view.implementation;

import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

// Abstraction of screen capture
interface FrameCapture
{
	public int getFrameSizeBytes(RemoteControl.DeviceInfo info);
	public void setFrameBuffer(MemoryFile frame_buffer, int frame_buffer_size);
	public int captureFrame(int requested_width, int requested_height);
	public int validateSize(int width, int height);
	public void fillDeviceInfo(RemoteControl.DeviceInfo dest, int width, int height);
	public void setRotation(int rotation);
	public int setSurface(Surface surface);
	public void release();
}
