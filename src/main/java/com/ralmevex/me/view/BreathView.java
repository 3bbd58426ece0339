package com.ralmevex.me.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The activity light: a round light that pulses (fades in and out) while data comes in, and stays
 * still and grey when stopped.
 */
public class BreathView extends View {
    private static final int COLOR_IDLE = Color.GRAY;
    private static final int COLOR_BREATH = Color.GREEN;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Guards against a restart, which would make a running pulse jump back to full opacity.
     */
    private boolean mIsBreathing = false;

    public BreathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(COLOR_IDLE);
    }

    /**
     * Called for every video frame and event poll, so a pulse that is already running is left as
     * it is.
     */
    public void startBreathDevice() {
        if (mIsBreathing) {
            return;
        }
        mIsBreathing = true;
        mPaint.setColor(COLOR_BREATH);
        // Fades from full to 20% opacity over 800 ms and back again, forever, so one full pulse
        // takes 1.6 s.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
    }

    public void stopBreathDevice() {
        mIsBreathing = false;
        mPaint.setColor(COLOR_IDLE);
        clearAnimation();
        // Repaints so the grey colour shows now that the paint has changed.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The diameter is the shorter side, so the light stays round in a view that is not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
