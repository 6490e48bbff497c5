/*
 * Stand-in for the host app's remote-control API: the remote-control host (a screen-sharing server)
 * is not available here, so this holds just the members the plug-in and the host's calls use.
 */
package android.os;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public abstract class RemoteControl
{
	public interface ICallbacks
	{
		void connectionStatus(int status);
	}

	public interface ICustomCallbacks
	{
	}

	public static class DeviceInfo
	{
		public int frameBufferWidth;
		public int frameBufferHeight;
		public int frameBufferFormat;
		public int frameBufferStride;
		public int frameBufferSize;
		public int frameBufferRotation;
	}

	public static class RemoteControlException extends Exception
	{
	}

	public static class FrameBufferUnavailableException extends RemoteControlException
	{
	}

	public static class ServiceExitedException extends RemoteControlException
	{
	}

	public abstract DeviceInfo getDeviceInfo() throws RemoteControlException;

	public abstract MemoryFile getFrameBuffer() throws RemoteControlException;

	public abstract void releaseFrameBuffer() throws RemoteControlException;

	public abstract int grabScreen() throws RemoteControlException;

	public abstract int setFrameSize(int width, int height) throws RemoteControlException;

	public abstract int setSurface(Surface surface) throws RemoteControlException;

	public abstract void injectKeyEvent(KeyEvent event) throws RemoteControlException;

	public abstract void injectMotionEvent(MotionEvent event) throws RemoteControlException;

	public abstract void setLicenses(String[] licenses) throws RemoteControlException;

	public abstract int queryFeature(int feature) throws RemoteControlException;

	public abstract int getPixelFormat() throws RemoteControlException;

	public abstract void release() throws RemoteControlException;
}
