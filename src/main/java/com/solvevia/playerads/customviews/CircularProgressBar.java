/*
 * Draws a grey full ring and then, over it, an arc in the text colour whose sweep is the progress
 * share of 360 degrees, with the number centred inside. All sizes come from the view's current
 * width and height at each draw, and every setter calls invalidate so the next frame shows the new
 * value.
 */
package com.solvevia.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled by progress / max, with the progress number in its middle: the countdown shown
 * before a mid-roll.
 */
public class CircularProgressBar extends View {

    /**
     * A progress equal to this fills the whole ring.
     */
    private int mMaxProgress = 100;
    private int mProgress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the ring is inset by one stroke. For
        // example, a 100×100 view gives stroke 10 and bounds 10..90.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ringBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.GRAY);
        canvas.drawArc(ringBounds, 0, 360, false, ringPaint);
        // The progress arc reuses the text colour, so setTextColor recolours both the digits and
        // the arc.
        ringPaint.setColor(textPaint.getColor());
        // The arc starts at the top (-90°) and sweeps clockwise. For example, progress 3 of max 5
        // sweeps 216°.
        canvas.drawArc(ringBounds, -90, 360f * mProgress / mMaxProgress, false, ringPaint);
        textPaint.setTextSize(ringBounds.height() / 2);
        // Shifting the baseline by minus half of (descent + ascent) centres the digits vertically
        // on the view's middle.
        canvas.drawText(String.valueOf(mProgress), getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
