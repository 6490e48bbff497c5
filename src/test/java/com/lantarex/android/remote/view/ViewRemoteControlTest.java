package com.lantarex.android.remote.view;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewRemoteControlTest
{
	@Test
	public void serviceIsAvailableWithScreenCapture()
	{
		assertTrue(ViewRemoteControl.serviceAvailable(RuntimeEnvironment.getApplication()));
	}
}
