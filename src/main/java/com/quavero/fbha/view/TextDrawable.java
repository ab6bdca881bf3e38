/*
 * Draws white, bold, centred text into the drawable's bounds. setText, setNumberText and setMode
 * each store a value and call invalidateSelf so the host redraws. draw picks what to show from
 * mMode: BY_DATE, the starting mode, puts mText on the centre baseline and mSubText one text size
 * lower at 80 percent size. Any other mode draws mNumberText alone.
 */
package com.quavero.fbha.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.quavero.fbha.enums.SelectionMode;

/**
 * Picture of the main button: BY_DATE draws the day over the month, other modes the number text.
 */
public class TextDrawable extends Drawable {
    private final Paint mPaint;
    private final float mTextSize;
    private String mText;
    private String mSubText;
    private String mNumberText = "";
    private SelectionMode mMode = SelectionMode.BY_DATE;

    public TextDrawable(Context context, String text, String subText) {
        mText = text;
        mSubText = subText;
        // 14sp in pixels, e.g. 28 px at a scaled density of 2.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFakeBoldText(true);
    }

    public void setText(String text, String subText) {
        mText = text;
        mSubText = subText;
        invalidateSelf();
    }

    public void setNumberText(String numberText) {
        mNumberText = numberText;
        invalidateSelf();
    }

    public void setMode(SelectionMode mode) {
        mMode = mode;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY();
        if (mMode == SelectionMode.BY_DATE) {
            // The size is set again on each draw because the sub line leaves the paint at 0.8
            // times the size.
            mPaint.setTextSize(mTextSize);
            // drawText's y is the baseline, so the main text sits just above the centre.
            canvas.drawText(mText, x, y, mPaint);
            mPaint.setTextSize(mTextSize * 0.8f);
            canvas.drawText(mSubText, x, y + mTextSize, mPaint);
        } else {
            mPaint.setTextSize(mTextSize);
            // Lowering the baseline by a third of the text size roughly centres the digits on the
            // middle.
            canvas.drawText(mNumberText, x, y + mTextSize / 3, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only the text pixels are painted, so the rest stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
