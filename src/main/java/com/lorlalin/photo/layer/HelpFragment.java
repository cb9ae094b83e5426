/*
 * Builds one help page as an ImageView, fitted to the view without cropping, that shows the
 * drawable PAGES[page]; the owning HelpScreen is the context for the view.
 */
package com.lorlalin.photo.layer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of HelpScreen, showing the help image of its page (0 to 5).
 */
public class HelpFragment extends Fragment {

	static final int[] PAGES = { R.drawable.help1, R.drawable.help2, R.drawable.help3,
			R.drawable.help4, R.drawable.help5, R.drawable.help6 };
	HelpScreen screen;
	int page;

	public HelpFragment(HelpScreen screen, int page) {
		this.screen = screen;
		this.page = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(screen);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// page indexes PAGES directly, so it must be 0 to 5; any other value throws
		// ArrayIndexOutOfBoundsException here.
		image.setImageResource(PAGES[page]);
		return image;
	}
}
