package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.managers.LocaleManager;

/**
 * Promo screen that fills the window. Tapping the image opens the notification list and closes
 * this screen.
 */
public class DialogTutorialNotificaciones extends Activity {
    private ImageView promoImageView;
    private Bitmap promoBitmap;
    private Context context;

    /**
     * Loads the promo image and sets up its click listener
     */
    private void setupPromoImage() {
        promoImageView = (ImageView) findViewById(R.id.imageViewPromo);
        // The image is chosen by language. For example, language code "esp" loads
        // drawable/promo_not_esp.
        String name = "drawable/promo_not_" + LocaleManager.getLanguageCode(this);

        int id = getResources().getIdentifier(name, null, getPackageName());
        promoBitmap = BitmapFactory.decodeResource(getResources(), id);

        BitmapDrawable ob = new BitmapDrawable(getResources(), promoBitmap);
        promoImageView.setBackgroundDrawable(ob);

        // Clicking the promo takes the user to the notification list
        promoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ListadoNotificaciones.class);
                intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_tutorial_notificaciones);

        this.context = this;
        Window window = getWindow();
        // Set after setContentView so the window covers the whole screen.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setupPromoImage();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The bitmap was recycled in onStop, so it is loaded again before the screen shows.
        setupPromoImage();
    }

    @Override
    protected void onStop() {
        System.gc();
        // Frees the promo bitmap's pixel memory once the screen is no longer visible.
        promoBitmap.recycle();
        super.onStop();
    }
}
