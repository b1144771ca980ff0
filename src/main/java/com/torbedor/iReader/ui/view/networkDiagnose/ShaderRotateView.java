/*
 * Draws a spinning progress indicator: a background icon, a sweep-gradient disc rotated about its
 * centre, and a small white dot in the middle. After showResult it instead fades in a success or
 * error icon. The inner SpinAnimation transforms nothing itself; it turns elapsed time into a
 * fraction of a turn stored in rotation and requests redraws, and onDraw reads that fraction.
 * pause and resume freeze the spin by holding the animation's elapsed time fixed. The view's size
 * is the background drawable's intrinsic size, loaded once in initViews.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.MeasureUtil;

public class ShaderRotateView extends View {

    private class SpinAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // Linear timing gives a constant angular speed, and infinite repeats keep it spinning
            // until stopRotation clears the animation.
            setInterpolator(new LinearInterpolator());
            setRepeatMode(-1);
            setRepeatCount(INFINITE);
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1 over each 3000 ms cycle; onDraw multiplies it by
            // 360, so 1500 ms into a cycle gives 180 degrees.
            rotation = interpolatedTime;
            // in order to control the rotation, only calls postInvalidate() when not pause
            if (!paused) {
                postInvalidate();
            }
        }

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            // On the first frame after pause(), records how far into the cycle the animation was;
            // pause() resets pauseOffset to 0 so each pause measures afresh.
            if (paused && pauseOffset == 0) {
                pauseOffset = currentTime - getStartTime();
            }
            if (paused) {
                // Moving the start time forward keeps currentTime minus start equal to
                // pauseOffset, so the interpolated time, and with it the angle, stays fixed while
                // paused. After resume the spin continues from that angle.
                setStartTime(currentTime - pauseOffset);
            }
            return super.getTransformation(currentTime, outTransformation);
        }
    }

    private float centerX;
    private float centerY;
    private boolean paused;
    private Shader sweepShader;
    private Matrix rotateMatrix;
    private float rotation;
    private Paint ringPaint;
    private Paint dotPaint;

    private SpinAnimation rotateAnimation;
    /**
     * Elapsed animation time captured when a pause began; 0 means not yet captured.
     */
    private long pauseOffset = 0;

    private int viewWidth;
    private int viewHeight;

    private boolean finished;
    /**
     * Opacity of the result icon during its fade-in, from 0 to 255.
     */
    private int alpha = 0;

    private Drawable iconDrawable;

    private static final float STROKE_RADIUS = 3;
    private static final int ANIMATION_DURATION = 3000;
    private static final int FULL_ANGLE = 360;
    private static final int ALPHA_STEP = 5;
    private static final int MAX_ALPHA = 255;

    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        rotateAnimation = new SpinAnimation();

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);

        rotateMatrix = new Matrix();

        iconDrawable = getResources().getDrawable(R.drawable.diagnose_bg);
        // The view size is fixed to the background's intrinsic size; startRotation and showResult
        // reuse these bounds for the icons they load.
        viewWidth = iconDrawable.getIntrinsicWidth();
        viewHeight = iconDrawable.getIntrinsicHeight();
        iconDrawable.setBounds(0, 0, viewWidth, viewHeight);

        // Integer division happens before the float conversion, so a width of 101 gives a centre
        // of 50.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // The gradient sweeps from colorOther4 to fully transparent around the centre; rotating
        // its local matrix moves the bright edge round the circle.
        sweepShader = new SweepGradient(centerX, centerY, new int[]{getResources().getColor(R.color.colorOther4), 0}, null);

        ringPaint.setShader(sweepShader);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The drawable's intrinsic size is the desired size passed to MeasureUtil.measure along
        // with each spec.
        setMeasuredDimension(MeasureUtil.measure(widthMeasureSpec, viewWidth), MeasureUtil.measure(heightMeasureSpec, viewHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fade-in: each frame adds 5 to alpha and invalidates again, so the result icon reaches
        // 255 after 51 frames. From then on it is drawn at full opacity with no further
        // invalidation.
        if (finished && alpha <= MAX_ALPHA) {
            if (alpha >= MAX_ALPHA) {
                iconDrawable.draw(canvas);
            } else {
                alpha = (alpha + ALPHA_STEP);
                iconDrawable.setAlpha(alpha);
                iconDrawable.draw(canvas);
                invalidate();
            }
        }
        if (!finished) {
            iconDrawable.draw(canvas);

            rotateMatrix.setRotate(FULL_ANGLE * rotation, centerX, centerY);
            sweepShader.setLocalMatrix(rotateMatrix);

            // The disc's radius is centerY, half the height. It is drawn over the background icon
            // and under the white dot.
            canvas.drawCircle(centerX, centerY, centerY, ringPaint);
            canvas.drawCircle(centerX, centerY, STROKE_RADIUS, dotPaint);
        }
    }

    public void startRotation() {
        finished = false;
        alpha = 0;
        // Reloads the background icon because showResult replaces iconDrawable with a result icon.
        iconDrawable = getResources().getDrawable(R.drawable.diagnose_bg);
        iconDrawable.setBounds(0, 0, viewWidth, viewHeight);
        if (rotateAnimation == null) {
            rotateAnimation = new SpinAnimation();
        }
        rotateAnimation.setDuration(ANIMATION_DURATION);
        // Attaching the animation to this view lets the framework call getTransformation while the
        // view is drawn; start() resets its start time.
        setAnimation(rotateAnimation);
        rotateAnimation.start();
        postInvalidate();
    }

    public void stopRotation() {
        this.clearAnimation();
    }

    public void pause() {
        pauseOffset = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void showResult(boolean isSuccess) {
        // Setting finished switches onDraw from the spinner to the fade-in, starting from the
        // alpha left by startRotation.
        finished = true;
        stopRotation();
        if (isSuccess) {
            iconDrawable = getResources().getDrawable(R.drawable.diagnose_finish);
        } else {
            iconDrawable = getResources().getDrawable(R.drawable.diagnose_error);
        }
        iconDrawable.setBounds(0, 0, viewWidth, viewHeight);
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }
}
