/*
 * Slides a view up into place over 600 ms, starting one parent height below its laid-out position,
 * and keeps the final position after ending.
 */
package com.rennenia.adsdk.internal.anim;

import android.view.animation.TranslateAnimation;

public class BottomSlideInAnim extends TranslateAnimation {
	public BottomSlideInAnim() {
		super(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,	// fromXDelta
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,	// toXDelta
				TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,	// fromYDelta
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);	// toYDelta
		this.setDuration(600);
		this.setFillAfter(true);
	}
}
