package com.tordaria.message_3d.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

/**
 * A ListView whose fling is driven by the Dynamics handed to setDynamics. When a drag ends, the
 * scroll position (0) and the fling speed go into the Dynamics; each frame the Dynamics steps and
 * the list scrolls by the change of position. An end of the list, once reached, is the Dynamics'
 * limit there: past it the list is shifted (overscrolled) by the distance outside until the
 * Dynamics rests.
 */
public class MyListView extends ListView {

	private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final float POSITION_TOLERANCE = 0.4f;

	private Dynamics mDynamics;
	private VelocityTracker mVelocityTracker;
	private float mDownY;
	private boolean mDragged;
	/** The part of the Dynamics' position already scrolled into the list. */
	private int mAppliedScroll;

	private final Runnable mDynamicsRunnable = new Runnable() {
		public void run() {
			step();
		}
	};

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDynamics(Dynamics dynamics) {
		stopFling();
		mDynamics = dynamics;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mDynamics == null) {
			return super.dispatchTouchEvent(event);
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopFling();
			mDownY = event.getY();
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragged |= Math.abs(event.getY() - mDownY) > configuration.getScaledTouchSlop();
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = -mVelocityTracker.getYVelocity();
			recycleTracker();
			if (mDragged && Math.abs(velocity) >= configuration.getScaledMinimumFlingVelocity()) {
				// The list's own fling is cancelled; the Dynamics takes over.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				startFling(velocity);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			recycleTracker();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void recycleTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void startFling(float velocity) {
		mAppliedScroll = 0;
		mDynamics.setState(0, velocity, AnimationUtils.currentAnimationTimeMillis());
		mDynamics.setMinPosition(-Float.MAX_VALUE);
		mDynamics.setMaxPosition(Float.MAX_VALUE);
		markEnds();
		postOnAnimation(mDynamicsRunnable);
	}

	private void stopFling() {
		removeCallbacks(mDynamicsRunnable);
		scrollTo(0, 0);
	}

	/** An end of the list that it has reached becomes a limit of the Dynamics, where it is now. */
	private void markEnds() {
		if (!canScrollList(-1)) {
			mDynamics.setMinPosition(mAppliedScroll);
		}
		if (!canScrollList(1)) {
			mDynamics.setMaxPosition(mAppliedScroll);
		}
	}

	private void step() {
		mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
		float position = mDynamics.getPosition();
		float inside = Math.max(mDynamics.mMinPosition, Math.min(mDynamics.mMaxPosition, position));
		int scroll = Math.round(inside);
		if (scroll != mAppliedScroll) {
			scrollListBy(scroll - mAppliedScroll);
			mAppliedScroll = scroll;
			markEnds();
		}
		if (mDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
			scrollTo(0, 0);
		} else {
			scrollTo(0, Math.round(position - inside));
			postOnAnimation(mDynamicsRunnable);
		}
	}
}
