/*
 * Callback receiving a view, its checked state and a clicked flag.
 */
package com.lorlalin.photo.layer;

import android.view.View;

public interface CheckChangedListener {
	void checkChanged(View view, boolean checkedState, boolean clicked);
}
