/*
 * Stand-in for the system's answer to the screen-capture permission request: the projection
 * binder that the system's permission activity returns with RESULT_OK. Stopping it ends the
 * projection as the system does, through the projection's callback.
 */
package stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class CaptureGrant extends Binder implements IMediaProjection
{
	private IMediaProjectionCallback callback;

	public CaptureGrant()
	{
		attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
	}

	/** The result data of a granted request. */
	public Intent resultData()
	{
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
		return new Intent().putExtras(extras);
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public synchronized void start(IMediaProjectionCallback callback)
	{
		this.callback = callback;
	}

	/** Ends the projection; the projection's callbacks hear onStop. */
	@Override
	public void stop() throws RemoteException
	{
		IMediaProjectionCallback stopping;
		synchronized (this)
		{
			stopping = callback;
			callback = null;
		}
		if (stopping != null)
			stopping.onStop();
	}

	@Override
	public synchronized boolean isValid()
	{
		return callback != null;
	}

	@Override
	public boolean canProjectAudio()
	{
		return false;
	}

	@Override
	public boolean canProjectVideo()
	{
		return true;
	}

	@Override
	public boolean canProjectSecureVideo()
	{
		return false;
	}

	@Override
	public int applyVirtualDisplayFlags(int flags)
	{
		return flags;
	}

	/**
	 * registerCallback ignores its argument in this stub, unlike the system's projection, which
	 * notifies registered callbacks on stop. Here only the callback passed to start hears onStop.
	 */
	@Override
	public void registerCallback(IMediaProjectionCallback callback)
	{
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback)
	{
	}

	@Override
	public ActivityOptions.LaunchCookie getLaunchCookie()
	{
		return null;
	}

	@Override
	public void setLaunchCookie(ActivityOptions.LaunchCookie cookie)
	{
	}

	@Override
	public int getTaskId()
	{
		return -1;
	}

	@Override
	public void setTaskId(int taskId)
	{
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId)
	{
	}
}
