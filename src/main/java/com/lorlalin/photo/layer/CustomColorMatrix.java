/*
 * A ColorMatrix marked Serializable, whose constructors pass an array, a source matrix or nothing
 * straight to ColorMatrix.
 */
package com.lorlalin.photo.layer;

import android.graphics.ColorMatrix;

import java.io.Serializable;

public class CustomColorMatrix extends ColorMatrix implements Serializable{

	public CustomColorMatrix(float[] array) {
		super(array);
	}
	public CustomColorMatrix(ColorMatrix src) {
		super(src);
	}
	public CustomColorMatrix() {
		super();
	}
	

}
