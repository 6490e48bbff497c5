/*
 * Tests run under Robolectric and drive ViewRemoteControl through Host objects. Each Host opens a
 * remote-control session and records its connection statuses. Host.answerRequest answers the
 * pending screen-capture permission request, and a grant passes a CaptureGrant's result data.
 * ProjectionToken.isActive shows whether a projection runs, so the tests follow it through grant,
 * refusal, reuse and takeover by a later session. They also cover the static queries and the
 * refusal of input injection. In these tests a granted capture yields status 0 and a failed one
 * yields 3.
 */
package com.lantarex.android.remote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lantarex.android.remote.view.implementation.MediaProjectionActivity;
import com.lantarex.license.ProjectionToken;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CaptureGrant;

@RunWith(RobolectricTestRunner.class)
public class ViewRemoteControlTest
{
	/**
	 * One application context serves every test, because the static calls take a Context and not
	 * an activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void serviceIsAvailableWithScreenCapture()
	{
		assertTrue(ViewRemoteControl.serviceAvailable(context));
	}

	@Test
	public void injectionSupportIsReportedAndOtherRequestsGetNull()
	{
		// getBoolean defaults to true, so each assert fails if its key is missing. The asserts
		// therefore prove the bundle holds an explicit false for both motion and key.
		Bundle support = ViewRemoteControl.customStaticRequest(context, "com.lantarex.injectionSupport", new Bundle());
		assertFalse(support.getBoolean("motion", true));
		assertFalse(support.getBoolean("key", true));
		// A request name the service does not know yields null, not an empty bundle.
		assertNull(ViewRemoteControl.customStaticRequest(context, "com.lantarex.other", new Bundle()));
	}

	@Test
	public void grantedCaptureConnectsAndReleaseStopsTheToken() throws Exception
	{
		Host host = new Host();
		// True shows that a capture request was waiting. The false results in later tests come
		// where none was left.
		assertTrue(Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData()));
		assertEquals(Arrays.asList(0), host.statuses);
		assertTrue(ProjectionToken.isActive());

		// Release stops the token, and after that the session's calls throw
		// ServiceExitedException.
		host.control.release();
		assertFalse(ProjectionToken.isActive());
		assertThrows(RemoteControl.ServiceExitedException.class, () -> host.control.grabScreen());
	}

	@Test
	public void refusedCaptureFailsAndTheSessionStillAnswersQueries() throws Exception
	{
		Host host = new Host();
		// A cancelled answer carries no data, and the session records status 3 without starting a
		// projection.
		assertTrue(Host.answerRequest(Activity.RESULT_CANCELED, null));
		assertEquals(Arrays.asList(3), host.statuses);
		assertFalse(ProjectionToken.isActive());
		// The session still answers queries after its capture failed, and both calls return 6
		// here.
		assertEquals(6, host.control.queryFeature(1));
		assertEquals(6, host.control.getPixelFormat());
		host.control.release();
	}

	@Test
	public void anActiveTokenIsReusedWithoutAsking() throws Exception
	{
		Host first = new Host();
		Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData());
		Host second = new Host();
		// The second session reused the active token, so no request is pending and answerRequest
		// returns false.
		assertFalse(Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData()));
		assertEquals(Arrays.asList(0), second.statuses);

		// The second session takes the token over: closing the first leaves it running.
		first.control.release();
		assertTrue(ProjectionToken.isActive());
		second.control.release();
		assertFalse(ProjectionToken.isActive());
	}

	@Test
	public void aMissingActivityFailsTheRequestAndTheNextSessionAsksAgain() throws Exception
	{
		// With checkActivities on, starting an activity that the package manager cannot resolve
		// throws, as it does on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int session = 0; session < 2; session++)
		{
			Host host = new Host();
			Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The session's request intent is taken from the shadow's queue and the activity is
			// run on it without any answer, which leaves the session failed with status 3. The
			// second pass of the loop proves the next session starts a fresh request.
			Robolectric.buildActivity(MediaProjectionActivity.class, request).setup();
			assertEquals(Arrays.asList(3), host.statuses);
			host.control.release();
		}

		// Without the plug-in's own activity each session fails at once.
		shadowOf(context.getPackageManager()).removeActivity(
			new ComponentName(context, MediaProjectionActivity.class));
		for (int session = 0; session < 2; session++)
		{
			Host host = new Host();
			// Status 3 is already recorded when the constructor returns, and no activity is run.
			assertEquals(Arrays.asList(3), host.statuses);
			host.control.release();
		}
	}

	@Test
	public void aSecondSessionTakesOverAPendingRequest() throws Exception
	{
		Host first = new Host();
		Host second = new Host();
		// Both sessions wait on one request, and its single answer goes to the later session. The
		// first session records no status at all, and the second call finds nothing left to
		// answer.
		assertTrue(Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData()));
		assertFalse(Host.answerRequest(Activity.RESULT_OK, null));
		assertEquals(Collections.emptyList(), first.statuses);
		assertEquals(Arrays.asList(0), second.statuses);

		first.control.release();
		// The second session now owns the token, so releasing the first leaves the projection
		// running.
		assertTrue(ProjectionToken.isActive());
		second.control.release();
		assertFalse(ProjectionToken.isActive());
	}

	@Test
	public void injectionIsRefusedWithoutALicense() throws Exception
	{
		Host host = new Host();
		Host.answerRequest(Activity.RESULT_OK, new CaptureGrant().resultData());
		long now = SystemClock.uptimeMillis();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// The touch is a down at (1, 1), and both events are well formed, so the refusals below
		// turn on licensing.
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// Key injection throws SecurityException before setLicenses has ever been called.
		assertThrows(SecurityException.class, () -> host.control.injectKeyEvent(key));

		// A string that is not a license leaves motion injection refused as well.
		host.control.setLicenses(new String[] {"no license here"});
		assertThrows(SecurityException.class, () -> host.control.injectMotionEvent(touch));
		host.control.release();
	}
}
