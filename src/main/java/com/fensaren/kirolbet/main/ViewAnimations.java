package com.fensaren.kirolbet.main;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ViewAnimations {
    /**
     * Cambia la opacidad de una vista en 500 ms provocando un efecto de desvanecimiento
     *
     * @param text1 primer text view
     * @param text2 segundo text view
     */
    public static void fadeInViews(final TextView text1, final TextView text2) {
        final Animation alphaAnim;
        alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        // One shared animation makes both views fade in together: 20 ms delay, then 500 ms from
        // transparent to opaque.
        alphaAnim.setDuration(500);
        alphaAnim.setStartOffset(20);
        text1.startAnimation(alphaAnim);
        text2.startAnimation(alphaAnim);
    }
}
