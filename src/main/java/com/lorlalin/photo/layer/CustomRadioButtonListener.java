package com.lorlalin.photo.layer;

import android.view.View;

/**
 * Callback that receives the clicked view and a position chosen by the caller.
 */
public interface CustomRadioButtonListener {
	void onClickButton(View view,int position);
}
