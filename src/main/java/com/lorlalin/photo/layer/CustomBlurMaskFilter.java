package com.lorlalin.photo.layer;

import android.graphics.BlurMaskFilter;

import java.io.Serializable;

/**
 * Adds only the Serializable marker. State kept by the Android superclass is outside Java
 * serialization.
 */
public class CustomBlurMaskFilter extends BlurMaskFilter implements Serializable{

	public CustomBlurMaskFilter(float radius, Blur style) {
		super(radius, style);
	}
}
