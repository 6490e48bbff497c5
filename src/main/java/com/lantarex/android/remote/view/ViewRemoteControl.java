/*
 * Builds a screen-projection remote-control session. getRemoteControl creates a ProjectionControl
 * from the context and callbacks and wraps it in this handle, and the constructor then asks it to
 * obtain projection permission. The static helpers pass availability checks and custom extension
 * requests to ProjectionControl without creating a session.
 */
package com.lantarex.android.remote.view;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteControl;

import com.lantarex.android.remote.view.implementation.ProjectionControl;
import com.lantarex.license.RemoteControlHandle;

import java.util.logging.Logger;

public class ViewRemoteControl extends RemoteControlHandle
{
	final static private Logger logger = Logger.getLogger("com.lantarex.vrcs");

	private ViewRemoteControl(ProjectionControl remote)
	  throws SecurityException, RemoteControl.RemoteControlException
	{
		super(remote);
		
		// The outcome comes back through the listener's connectionStatus rather than as an
		// exception: 0 or 3 right away, or later once the permission dialog returns.
		remote.requestProjection();
	}

	public static RemoteControl getRemoteControl(Context ctx,
	  RemoteControl.ICallbacks listener,
	  RemoteControl.ICustomCallbacks customListener)
	  throws SecurityException, RemoteControl.RemoteControlException
	{
		ProjectionControl c =
		  new ProjectionControl(ctx, listener, customListener);
		
		return new ViewRemoteControl(c);
	}
	
	public static boolean serviceAvailable(Context ctx)
	{
		return ProjectionControl.isAvailable(ctx);
	}

	public static Bundle customStaticRequest(Context ctx,
	  String extension_type, Bundle request)
	{
		return ProjectionControl.customRequest(ctx, extension_type, request);
	}
}
