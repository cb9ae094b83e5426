/*
 * Full-screen activity that shows help pages in a ViewPager, with a CirclePageIndicator showing
 * the current page. HelpAdapter builds six HelpFragment instances up front, with indices 0 to 5,
 * and getItem returns the one for the requested position.
 */
package com.lorlalin.photo.layer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.viewpagerindicator.CirclePageIndicator;

public class HelpScreen extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must precede setContentView, which is why the window is configured first.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.help_layout);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		Log.i("tag", "pager is null " + pager);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		HelpAdapter adapter = new HelpAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// The adapter is set before binding the indicator, which takes its page count from the
		// pager.
		indicator.setViewPager(pager);
	}

	class HelpAdapter extends FragmentPagerAdapter {
		HelpFragment fragment1, fragment2, fragment3, fragment4, fragment5,
				fragment6;

		public HelpAdapter(FragmentManager fm) {
			super(fm);
			fragment1 = new HelpFragment(HelpScreen.this, 0);
			fragment2 = new HelpFragment(HelpScreen.this, 1);
			fragment3 = new HelpFragment(HelpScreen.this, 2);
			fragment4 = new HelpFragment(HelpScreen.this, 3);
			fragment5 = new HelpFragment(HelpScreen.this, 4);
			fragment6 = new HelpFragment(HelpScreen.this, 5);

		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = fragment1;

				break;

			case 1:
				fragment = fragment2;

				break;
			case 2:
				fragment = fragment3;

				break;
			case 3:
				fragment = fragment4;

				break;
			
			case 4:
				fragment = fragment5;

				break;
				
			case 5:
				fragment = fragment6;

				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the six fragments and switch cases above.
			return 6;
		}

	}
}
