package com.lorlalin.photo.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensTheMenu() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(app instanceof MainApplication);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_linear).getVisibility());
		assertEquals("Load Background", ((Button) main.findViewById(R.id.load_background)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.resume).getVisibility());
	}
}
