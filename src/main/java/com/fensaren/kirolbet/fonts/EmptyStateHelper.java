package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.Button;
import android.widget.TextView;

import com.fensaren.av.main.R;

/**
 * Fills the empty-list placeholder of the notification lists: a title, a subtitle whose last part
 * is shown in bold, and the button label, each with the app fonts.
 */
public class EmptyStateHelper {

    public static void fill(TextView title, TextView subtitle, Button button, String titleText,
                            String subtitleText, String subtitleBoldText, String buttonText, Context context) {
        title.setText(titleText);
        FontHelper.applyFont(title, context, context.getString(R.string.fuente_negrita_doble_italica));

        String full = subtitleText + " " + subtitleBoldText;
        Spannable spannable = new SpannableString(full);
        Typeface bold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fuente_negrita_italica));
        spannable.setSpan(new CustomTypefaceSpan("", bold), subtitleText.length() + 1, full.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        FontHelper.applyFont(subtitle, context, context.getString(R.string.fuente_normal));
        subtitle.setText(spannable);

        button.setText(buttonText);
        FontHelper.applyFont(button, context, context.getString(R.string.fuente_normal));
    }
}
