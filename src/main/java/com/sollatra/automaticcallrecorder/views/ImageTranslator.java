/*
 * Swaps an ImageView's drawable partway through an animation. The view starts rotating while it
 * shrinks to 60 percent size and 40 percent opacity; when that rotation ends, the new drawable is
 * set, a second rotation starts, and the shrink plays back to full size and opacity.
 */
package com.sollatra.automaticcallrecorder.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.annotation.DrawableRes;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.sollatra.automaticcallrecorder.R;

public class ImageTranslator {

	public static void translate(final ImageView img, @DrawableRes final int targetImage) {
		final Animation animation = AnimationUtils.loadAnimation(img.getContext(), R.anim.rotate);

		final Animation rotation_new = AnimationUtils.loadAnimation(img.getContext(), R.anim.rotate_continue);

		final ObjectAnimator scale = ObjectAnimator
				.ofPropertyValuesHolder(img,
						PropertyValuesHolder.ofFloat("alpha", 1f, 0.4f),
						PropertyValuesHolder.ofFloat("scaleX", 1f, 0.6f),
						PropertyValuesHolder.ofFloat("scaleY", 1f, 0.6f));
		// The shrink takes 80 ms at a constant rate.
		scale.setDuration(80);
		scale.setInterpolator(new LinearInterpolator());

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The drawable changes only when the first rotation ends, and reverse then brings
				// the image from 0.6 back to 1 in scale and alpha.
				img.setImageResource(targetImage);
				img.startAnimation(rotation_new);

				scale.reverse();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		img.startAnimation(animation);

		scale.start();
	}
}
