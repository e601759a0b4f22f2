/*
 * A LinearLayout whose children, all but the last, pop in and out with staggered fade-and-scale
 * animations, while the image with id fab_img swaps icons. The runnable posted from init builds
 * one animator per child after the children exist; expand plays them forward and collapse plays
 * them in reverse, both flipping the shared expanded flag and passing the image to
 * ImageTranslator. toggle chooses between them from that flag.
 */
package com.sollatra.automaticcallrecorder.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollatra.automaticcallrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionManager extends LinearLayout {

	List<ActionItem> mViews = new ArrayList<>();
	private ImageView fabButton;

	private boolean expanded = false;

	public class ActionItem {
		final View view;
		final ObjectAnimator animation;

		public ActionItem(View view, ObjectAnimator animation) {
			this.view = view;
			this.animation = animation;
		}
	}

	public FloatingActionManager(Context context) {
		super(context);
		init();
	}

	public FloatingActionManager(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Posting defers the scan to a later pass of the UI thread, so children added after the
		// constructor runs are counted.
		post(new Runnable() {
			@Override
			public void run() {
				final int childCount = getChildCount();
				fabButton = (ImageView) findViewById(R.id.fab_img);

				// Skip the last child, which is the expander button
				for (int i = childCount - 2; i >= 0; i--) {
					final View v = getChildAt(i);
					mViews.add(new ActionItem(v, getAnimation(v)));
				}
			}
		});
	}

	public void toggle() {
		// The expanded flag decides direction, so repeated taps alternate between the two.
		if(expanded) {
			collapse();
		} else {
			expand();
		}
	}

	public void expand() {
		// Returning early keeps a second expand from restarting animations that are already shown.
		if(expanded) {
			return;
		}
		expanded = true;

		// Each item starts 100 ms after the one before; three items get delays of 0, 100 and 200
		// ms, nearest first.
		int itemPopIntervalMs=0;
		for (ActionItem actionItem : mViews) {
			// A half-played run is cancelled so the new start begins from the first frame.
			if (actionItem.animation.isRunning()) {
				actionItem.animation.cancel();
			}

			actionItem.animation.setStartDelay(itemPopIntervalMs);
			actionItem.animation.start();

			// increment the start delay
			itemPopIntervalMs += 100;
		}

		ImageTranslator.translate(fabButton,R.drawable.close);
	}

	public void collapse() {
		if(!expanded) {
			return;
		}
		expanded = false;

		// Delays count down instead; with three items they are 200, 100 and 0 ms, so the farthest
		// item hides first.
		int itemPopIntervalMs = (mViews.size() - 1) * 100;
		for (ActionItem actionItem : mViews) {
			if (actionItem.animation.isRunning()) {
				actionItem.animation.cancel();
			}

			actionItem.animation.setStartDelay(itemPopIntervalMs);
			actionItem.animation.reverse();

			// decrement the start delay
			itemPopIntervalMs -= 100;
		}

		ImageTranslator.translate(fabButton, R.drawable.content_new);
	}

	/**
	 * Each view grows from invisible and zero size to full over 150 ms, slowing toward the end.
	 */
	private ObjectAnimator getAnimation(View v) {
		PropertyValuesHolder fade = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
		ObjectAnimator objAnimator = ObjectAnimator.ofPropertyValuesHolder(v, fade, scaleX, scaleY);
		objAnimator.setDuration(150);
		objAnimator.setInterpolator(new DecelerateInterpolator());
		return objAnimator;
	}
}
