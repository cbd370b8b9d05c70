/*
 * Shows auto-resizing text in a typeface loaded from the asset path held in a string resource;
 * each constructor calls init after its superclass constructor.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.fensaren.av.main.R;

/**
 * AutoResizeTextView drawn with the app's light italic font (fuente_normal_italica).
 */
public class AutoResizeTextViewThinItalic extends AutoResizeTextView {

    public AutoResizeTextViewThinItalic(Context context) {
        super(context);
        init(context);
    }

    public AutoResizeTextViewThinItalic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoResizeTextViewThinItalic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor preview, where isInEditMode is true, the font is not loaded and the
        // view keeps the default typeface.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.fuente_normal_italica)));
        }
    }
}
