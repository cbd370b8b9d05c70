/*
 * Applies styling in code: a rounded circular indeterminate drawable for progress bars, the action
 * bar logo with or without an arrow, and a colour tint on spinner backgrounds, all through static
 * methods that keep no state.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.fensaren.av.main.R;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

/** Helper class for UI styling that is applied programmatically. */
public class UiStyler {



    /**
     * Scales dp by the screen density and rounds to the nearest pixel; for example, 4 dp at
     * density 2.75 gives 11 px.
     */
    private static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    public static void styleProgressBar(Activity context, ProgressBar pb) {
        // The stroke is 4 dp wide and the arc sweeps between 10 and 300 degrees.
        Drawable indeterminateDrawable = new CircularProgressDrawable.Builder(context)
                .color(context.getResources().getColor(R.color.color_spinner_cargando))
                .sweepSpeed(1f)
                .strokeWidth(dpToPx(4, context))
                .style(CircularProgressDrawable.STYLE_ROUNDED)
                .minSweepAngle(10)
                .maxSweepAngle(300)
                .build();

        pb.setIndeterminateDrawable(indeterminateDrawable);
    }

    public static void setLogoArrow(ActionBar actionbar) {
        actionbar.setLogo(R.drawable.logo_superior_flecha);
    }

    public static void setLogo(ActionBar actionbar) {
        actionbar.setLogo(R.drawable.logo_superior);
    }

    public static void tintSpinner(Spinner spinner, Context context) {
        // SRC_ATOP tints only the background's visible pixels with the corporate colour, keeping
        // its shape; the spinner must already have a background.
        spinner.getBackground().setColorFilter(context.getResources().getColor(R.color.color_corporativo), PorterDuff.Mode.SRC_ATOP);
    }
}
