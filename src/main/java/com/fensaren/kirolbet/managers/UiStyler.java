package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fensaren.av.main.R;

/** Helper class for UI styling that is applied programmatically. */
public class UiStyler {



    /**
     * Example: 4 dp at density 1.5 gives Math.round(6.0) = 6 px.
     */
    private static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    public static void styleProgressBar(Activity context, ProgressBar pb) {
        // The only dp size passed in is converted to pixels for the current screen.
        Drawable indeterminateDrawable = new fr.castorflex.android.circularprogressbar.b_2.h(context)
                .b(context.getResources().getColor(R.color.color_spinner_cargando))
                .h(1f)
                .f(dpToPx(4, context))
                .g(fr.castorflex.android.circularprogressbar.b_2.i.ROUNDED)
                .e(10)
                .d(300)
                .a();

        // Replaces the bar's indeterminate drawable. The colour comes from color_spinner_cargando.
        pb.setIndeterminateDrawable(indeterminateDrawable);
    }

    public static void setLogoArrow(androidx.appcompat.app.a_2 actionbar) {
        actionbar.B(R.drawable.logo_superior_flecha);
    }

    public static void setLogo(androidx.appcompat.app.a_2 actionbar) {
        actionbar.B(R.drawable.logo_superior);
    }

    public static void tintSpinner(Spinner spinner, Context context) {
        // SRC_ATOP tints only the non-transparent pixels of the spinner's background drawable.
        spinner.getBackground().setColorFilter(context.getResources().getColor(R.color.color_corporativo), PorterDuff.Mode.SRC_ATOP);
    }
}
