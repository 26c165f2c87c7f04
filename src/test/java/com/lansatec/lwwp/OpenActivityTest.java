package com.lansatec.lwwp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {
	@Test
	public void launcherShowsIntro() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lansatec.lwwp");
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.lwp_not_set).getVisibility());
	}
}
