package com.lorlalin.photo.layer;

import android.graphics.BlurMaskFilter;

import java.io.Serializable;

/**
 * Adds the Serializable marker. BlurMaskFilter has no no-argument constructor, so Java
 * serialization can't rebuild it: the radius and style are written instead and read back as a
 * new filter.
 */
public class CustomBlurMaskFilter extends BlurMaskFilter implements Serializable{

	private final float radius;
	private final Blur style;

	public CustomBlurMaskFilter(float radius, Blur style) {
		super(radius, style);
		this.radius = radius;
		this.style = style;
	}

	private Object writeReplace() {
		return new Saved(radius, style);
	}

	private static class Saved implements Serializable {
		final float radius;
		final Blur style;

		Saved(float radius, Blur style) {
			this.radius = radius;
			this.style = style;
		}

		private Object readResolve() {
			return new CustomBlurMaskFilter(radius, style);
		}
	}
}
