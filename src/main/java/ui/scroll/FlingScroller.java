/*
 * Computes the position of a scroll animation over time. It runs either an eased move by a fixed
 * delta or a fling that slows at a constant rate from a starting velocity and stays within given
 * bounds. startScroll or fling records the start time and targets. The caller then polls
 * computeScrollOffset each frame and reads getCurrX and getCurrY. Elapsed time is measured with
 * AnimationUtils.currentAnimationTimeMillis.
 */
package ui.scroll;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

	private int mMode = 0;
	private int mStartX = 0;
	private int mStartY = 0;
	private int mFinalX = 0;
	private int mFinalY = 0;
	private int mMinX = 0;
	private int mMaxX = 0;
	private int mMinY = 0;
	private int mMaxY = 0;
	private int mCurrX = 0;
	private int mCurrY = 0;
	private long mStartTime = 0L;
	private int mDuration = 0;
	private float mDurationReciprocal = 0.0F;
	private float mDeltaX = 0.0F;
	private float mDeltaY = 0.0F;
	private float mCoeffX = 0.0F;
	/**
	 * Fling direction as unit-vector components; these defaults only matter before the first
	 * fling.
	 */
	private float mCoeffY = 1.0F;
	private float mVelocity = 0.0F;
	private boolean mFinished = true;
	private Interpolator mInterpolator;
	/**
	 * Constant fling deceleration in pixels per second squared, scaled by screen density and the
	 * platform scroll friction; a density of 2 doubles it.
	 */
	private final float mDeceleration;
	private static final int DEFAULT_DURATION = 250;
	private static final int MODE_SCROLL = 0;
	private static final int MODE_FLING = 1;
	private static float VISCOUS_FLUID_SCALE = 8.0F;
	private static float VISCOUS_FLUID_NORMALIZE = 1.0F;

	public FlingScroller(Context context) {
		this(context, null);
	}

	public FlingScroller(Context context,
			Interpolator interpolator) {

		mInterpolator = interpolator;
		mDeceleration = 160.0F
				* context.getResources().getDisplayMetrics().density
				* 386.0878F * ViewConfiguration.getScrollFriction();
	}

	public final boolean isFinished() {

		return mFinished;
	}

	public final void setFinished(boolean finished) {

		mFinished = finished;
	}

	public final int getDuration() {

		return mDuration;
	}

	public final int getCurrX() {

		return mCurrX;
	}

	public final int getCurrY() {

		return mCurrY;
	}

	public float getCurrVelocity() {

		// Start speed minus mDeceleration times elapsed milliseconds over 2000; only meaningful in
		// fling mode and not clamped at zero.
		return mVelocity - mDeceleration * timePassed() / 2000.0F;
	}

	public final int getStartX() {

		return mStartX;
	}

	public final int getStartY() {

		return mStartY;
	}

	public final int getFinalX() {

		return mFinalX;
	}

	public final int getFinalY() {

		return mFinalY;
	}

	public boolean computeScrollOffset() {

		boolean result = false;

		// Returns false only when already finished. The call that reaches mDuration snaps to the
		// final point, sets finished and still returns true so the caller draws that last frame.
		if (mFinished) {

			result = false;

		} else {

			int currentTime = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);

			if (currentTime < mDuration) {

				switch (mMode) {

				default:

					break;

				case MODE_SCROLL: {

					// progress runs from 0 to just under 1 over the duration, and the curve maps
					// it to the share of the delta covered.
					float progress = currentTime * mDurationReciprocal;
					float interpolated;

					if (mInterpolator == null) {

						interpolated = viscousFluid(progress);

					} else {

						interpolated = mInterpolator.getInterpolation(progress);
					}

					mCurrX = mStartX + Math.round(mDeltaX * interpolated);
					mCurrY = mStartY + Math.round(interpolated * mDeltaY);

					break;
				}

				case MODE_FLING: {

					float seconds = currentTime / 1000.0F;
					// Distance along the fling direction is v·t − a·t²/2. The direction
					// coefficients split it into x and y, and each is clamped to its bounds every
					// frame.
					float distance = mVelocity * seconds - mDeceleration * seconds * seconds / 2.0F;
					mCurrX = mStartX + Math.round(mCoeffX * distance);

					mCurrX = Math.min(mCurrX, mMaxX);
					mCurrX = Math.max(mCurrX, mMinX);

					mCurrY = mStartY + Math.round(distance * mCoeffY);
					mCurrY = Math.min(mCurrY, mMaxY);
					mCurrY = Math.max(mCurrY, mMinY);

					// A fling ends before mDuration when both rounded coordinates already equal
					// the final point, as happens once the bounds hold them there.
					if (mCurrX == mFinalX && mCurrY == mFinalY) {

						mFinished = true;
					}

					break;
				}

				}

			} else {

				mCurrX = mFinalX;
				mCurrY = mFinalY;

				mFinished = true;
			}

			result = true;
		}

		return result;
	}

	public void startScroll(int startX, int startY, int dx,
			int dy) {

		startScroll(startX, startY, dx, dy,
				DEFAULT_DURATION);

	}

	public void startScroll(int startX, int startY, int dx,
			int dy, int duration) {

		mMode = MODE_SCROLL;
		mFinished = false;
		mDuration = duration;

		mStartTime = AnimationUtils.currentAnimationTimeMillis();

		mStartX = startX;
		mStartY = startY;

		mFinalX = startX + dx;
		mFinalY = startY + dy;

		mDeltaX = dx;
		mDeltaY = dy;
		// With a duration of 0 the reciprocal is infinite, but computeScrollOffset goes straight
		// to the final point because the elapsed time is never below 0.
		mDurationReciprocal = 1.0F / mDuration;
	}

	public void fling(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY,
			int maxY) {

		mMode = MODE_FLING;
		mFinished = false;

		// Speed is the length of the velocity vector; velocityX 1800 and velocityY 2400 give 3000,
		// with coefficients 0.6 and 0.8.
		float velocity = (float) Math.hypot(velocityX, velocityY);

		mVelocity = velocity;
		// Time for the speed to reach zero; a deceleration of 6000 px/s² and a speed of 3000 give
		// 500 ms.
		mDuration = (int) (1000.0F * velocity / mDeceleration);
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mStartX = startX;
		mStartY = startY;
		mCoeffX = (velocity == 0.0F ? 1.0F : velocityX / velocity);
		mCoeffY = (velocity == 0.0F ? 1.0F : velocityY / velocity);

		// Stopping distance is v²/2a, which is 750 px in that example, so the unclamped end lies
		// 450 px along x and 600 px along y from the start.
		int totalDistance = (int) (velocity * velocity / (mDeceleration * 2.0F));

		mMinX = minX;
		mMaxX = maxX;

		mMinY = minY;
		mMaxY = maxY;

		float distance = totalDistance;

		mFinalX = (startX + Math.round(mCoeffX * distance));
		mFinalX = Math.min(mFinalX, mMaxX);
		mFinalX = Math.max(mFinalX, mMinX);

		mFinalY = (startY + Math.round(distance * mCoeffY));
		mFinalY = Math.min(mFinalY, mMaxY);
		mFinalY = Math.max(mFinalY, mMinY);
	}

	// Viscous-fluid easing curve, scaled so that viscousFluid(1) == 1
	static float viscousFluid(float input) {

		float result;
		float x = input * VISCOUS_FLUID_SCALE;

		if (x < 1.0F) {

			// Below x = 1 the curve rises slowly. At x = 1 it equals e^-1, about 0.3679, which is
			// where the other branch starts, so the two join.
			result = x - (1.0F - (float) Math.exp(-x));

		} else {

			float decay = 1.0F - (float) Math.exp(1.0F - x);
			// Above x = 1 the curve approaches 1 exponentially; input 1 gives x = 8 and about
			// 0.9994 before normalizing.
			result = 0.36787945F + 0.63212055F * decay;
		}

		return result * VISCOUS_FLUID_NORMALIZE;
	}

	public void abortAnimation() {

		// Jumps straight to the end point, so the next computeScrollOffset returns false.
		mCurrX = mFinalX;
		mCurrY = mFinalY;
		mFinished = true;
	}

	public void extendDuration(int extend) {

		// Sets the total duration to the elapsed time plus extend, so the animation runs extend
		// more milliseconds from now; the reciprocal is refreshed for scroll mode.
		mDuration = (extend + timePassed());
		mDurationReciprocal = (1.0F / mDuration);
		mFinished = false;
	}

	public int timePassed() {

		return (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
	}

	public void setFinalX(int newX) {

		mFinalX = newX;
		// Keeps the delta in step with the new target so a running scroll eases toward it; a fling
		// only uses mFinalX for its end check and final snap.
		mDeltaX = (mFinalX - mStartX);
		mFinished = false;
	}

	public void setFinalY(int newY)
    {

		mFinalY = newY;
		mDeltaY = (mFinalY - mStartY);
		mFinished = false;
    }

	static
    {

      // VISCOUS_FLUID_NORMALIZE is already 1 here because its initializer runs first, so
      // viscousFluid(1) returns the raw value of about 0.9994. Its reciprocal becomes the scale
      // that brings viscousFluid(1) to 1.
      float normalize = 1.0F / viscousFluid(1.0F);
      VISCOUS_FLUID_NORMALIZE = normalize;
    }
}
