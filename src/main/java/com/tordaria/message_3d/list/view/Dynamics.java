package com.tordaria.message_3d.list.view;

/**
 * Physics of a list's fling: a position and a velocity (pixels and pixels per second) that a
 * subclass steps in onUpdate, between a minimum and a maximum position.
 */
public abstract class Dynamics {

	/** The longest step handed to onUpdate, in milliseconds. */
	private static final int MAX_TIMESTEP = 50;

	protected float mPosition;
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	protected long mLastTime = 0;

	public void setState(final float position, final float velocity, final long now) {
		mVelocity = velocity;
		mPosition = position;
		mLastTime = now;
	}

	public float getPosition() {
		return mPosition;
	}

	public boolean isAtRest(final float velocityTolerance, final float positionTolerance) {
		final boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
		final boolean withinLimits = mPosition - positionTolerance < mMaxPosition
				&& mPosition + positionTolerance > mMinPosition;
		return standingStill && withinLimits;
	}

	public void setMaxPosition(final float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(final float minPosition) {
		mMinPosition = minPosition;
	}

	public void update(final long now) {
		int dt = (int) (now - mLastTime);
		if (dt > MAX_TIMESTEP) {
			dt = MAX_TIMESTEP;
		}
		onUpdate(dt);
		mLastTime = now;
	}

	/**
	 * How far the position lies outside the limits, signed toward the nearest one: negative above
	 * the maximum, positive below the minimum, 0 inside.
	 */
	protected float getDistanceToLimit() {
		float distanceToLimit = 0;
		if (mPosition > mMaxPosition) {
			distanceToLimit = mMaxPosition - mPosition;
		} else if (mPosition < mMinPosition) {
			distanceToLimit = mMinPosition - mPosition;
		}
		return distanceToLimit;
	}

	protected abstract void onUpdate(int dt);
}
