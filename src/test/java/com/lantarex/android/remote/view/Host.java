/*
 * Acts as the host app in tests. Constructing it opens a control with itself as the callbacks, and
 * it records every connectionStatus in the order received. answerRequest completes the capture
 * request that opening the control starts.
 */
package com.lantarex.android.remote.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.RemoteControl;

import com.lantarex.android.remote.view.implementation.MediaProjectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host app's part around a session: it opens one through ViewRemoteControl and records each
 * connectionStatus; answerRequest plays the user at the system's capture dialog.
 */
final class Host implements RemoteControl.ICallbacks
{
	final List<Integer> statuses = new ArrayList<>();
	final RemoteControl control;

	Host() throws RemoteControl.RemoteControlException
	{
		control = ViewRemoteControl.getRemoteControl(RuntimeEnvironment.getApplication(), this, null);
	}

	@Override
	public void connectionStatus(int status)
	{
		statuses.add(status);
	}

	/**
	 * Runs the MediaProjectionActivity that a session started and answers its capture request;
	 * false when no activity was started.
	 */
	static boolean answerRequest(int resultCode, Intent data)
	{
		// Takes the oldest started activity off the application's record, where the session's
		// request is expected.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (request == null)
			return false;
		assertEquals(MediaProjectionActivity.class.getName(), request.getComponent().getClassName());
		ShadowActivity activity =
			shadowOf(Robolectric.buildActivity(MediaProjectionActivity.class, request).setup().get());
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
		// The capture dialog's own start is recorded beside it.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return true;
	}
}
