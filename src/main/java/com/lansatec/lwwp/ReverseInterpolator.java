package com.lansatec.lwwp;

import android.view.animation.Interpolator;

/**
 * Interpolator that maps input t to |t - 1|, running an animation backwards.
 */
public class ReverseInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float input) {
		// Maps 0 to 1, 0.25 to 0.75 and 1 to 0.
		return Math.abs(input-1f);
	}
}
