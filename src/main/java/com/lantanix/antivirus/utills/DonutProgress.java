// A ring progress view: the arc covers progress / max of the circle, with the percentage inside.
package com.lantanix.antivirus.utills;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Has only the (Context, AttributeSet) constructor, so it is built from layout XML.
 */
public class DonutProgress extends View {
    private int max = 100;
    private int progress = 0;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths and text size are in dp, scaled by screen density.
        ringPaint.setStrokeWidth(10 * density);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10 * density);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by half the stroke so that the ring stays inside the view.
        float inset = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // Centres a square in the view. Example: 300x200 view, 20 px stroke: size 200, left 60,
        // top 10, rect 60..240 by 10..190.
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        rect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(rect, ringPaint);
        // The arc starts at the top (-90°) and runs clockwise; 25 of 100 sweeps 90°.
        canvas.drawArc(rect, -90, 360f * progress / max, false, arcPaint);
        // Moves the baseline so the text's vertical middle sits at the ring's centre.
        float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // Integer math multiplies before dividing, so 1 of 3 shows "33%".
        canvas.drawText(progress * 100 / max + "%", rect.centerX(), baseline, textPaint);
    }
}
