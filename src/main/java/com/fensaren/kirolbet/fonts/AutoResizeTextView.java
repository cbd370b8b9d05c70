/*
 * Keeps a TextView's text inside its padded bounds by lowering the font size from the size the
 * caller last set. maxTextSize records that size. resizeText runs when the text or the view size
 * changes and applies the largest size that fits. It does this through super.setTextSize, so the
 * recorded maximum is not overwritten.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size (down to a minimum) until the text fits its bounds.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * Pixel size the search starts from. It changes only on explicit setTextSize calls, so text
     * that was shrunk can grow back once it fits again.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout the width and height are 0, so resizeText returns early and onSizeChanged
        // does the first fit.
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText(w, h);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        int availWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (text == null || text.length() == 0 || availWidth <= 0 || availHeight <= 0 || maxTextSize <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Steps down one pixel at a time toward 8sp in pixels, which is 16px at density 2.
        // Starting from 40px, if 31px is the first size that fits, the loop stops at 31.
        while (size > minSize && !fits(text, paint, size, availWidth, availHeight)) {
            size -= 1f;
        }
        // Math.max catches a last step that goes below the minimum: 16.5 steps to 15.5 against a
        // 16px minimum, and 16 is applied.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // getMaxLines returns -1 when no line limit is set, and the > 0 test skips that case.
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
