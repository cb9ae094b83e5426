/*
 * A Paint marked Serializable, built only through Paint's default constructor.
 */
package com.lorlalin.photo.layer;

import android.graphics.Paint;

import java.io.Serializable;

public class CustomPaint extends Paint implements Serializable {

	public CustomPaint() {
		super();
	}

}
