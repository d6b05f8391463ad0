/*
 * Draws a horizontal progress line across the middle of the view, with the percentage text placed
 * where the done part ends. Each setter stores its value and invalidates, so onDraw repaints with
 * it.
 */
package com.taobao.update.lightapk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A progress line with its percentage at the end of the done part.
 */
public class LVLineText extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;

    public LVLineText(Context context) {
        super(context);
        linePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Colour of the line still to do. */
    public void setViewColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /** Colour of the percentage and of the done part. */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** The percentage, 0 to 100. */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = value + "%";
        float textWidth = textPaint.measureText(text);
        float lineWidth = getWidth() - textWidth;
        // The percentage takes its own width at the right, so the line spans what is left: a 300
        // px view with 40 px of text gives lineWidth 260, and value 50 gives done 130.
        float done = lineWidth * value / 100f;
        float y = getHeight() / 2f;
        canvas.drawLine(done, y, lineWidth, y, linePaint);
        int restColor = linePaint.getColor();
        // linePaint is borrowed for the done part in the text colour and then restored, so the
        // colour from setViewColor is kept for the next draw.
        linePaint.setColor(textPaint.getColor());
        canvas.drawLine(0, y, done, y, linePaint);
        linePaint.setColor(restColor);
        // Subtracting half of ascent plus descent centres the text vertically on the line; at 100
        // the text ends at the view's right edge.
        canvas.drawText(text, done, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
