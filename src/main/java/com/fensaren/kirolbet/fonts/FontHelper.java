package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Applies a font from the assets (path such as "fonts/X.ttf") to a view that shows text.
 */
public class FontHelper {

    public static void applyFont(View view, Context context, String assetFontPath) {
        if (view instanceof TextView) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetFontPath);
            ((TextView) view).setTypeface(typeface);
        }
    }
}
