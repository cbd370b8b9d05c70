/*
 * Entry activity for notification taps. It reads the URL, event id and comment extras and forwards
 * them to MainActivity if one is already running, or to Welcome otherwise. The choice depends on
 * the static MainActivity.currentActivity being non-null. The desdeCorporativa extra is read but
 * not forwarded.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.welcome.Welcome;

public class NotificationsOpener extends AppCompatActivity {
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    static Context activity;
    private String urlParse;
    private String eventId;
    private String comment;
    private String fromCorporate;


    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras, all fields stay null and null values are forwarded.
        if (extras != null) {
            urlParse = extras.getString("urlParse");
            eventId = extras.getString("idEvento");
            comment = extras.getString("comentario");
            fromCorporate = extras.getString("desdeCorporativa");
        }
    }

    private void openMainActivity() {
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("urlParse", urlParse)
                .putExtra("idEvento", eventId)
                .putExtra("comentario", comment);
        startActivity(myIntent);
    }

    private void openWelcomeActivity() {
        Intent myIntent = new Intent(this, Welcome.class);
        myIntent.putExtra("urlParse", urlParse)
                .putExtra("idEvento", eventId)
                .putExtra("comentario", comment);
        startActivity(myIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Extras must be read before either launch, because both forward these fields.
        readIntentExtras();
        if (MainActivity.currentActivity != null) {
            openMainActivity();
        } else {
            openWelcomeActivity();
        }
    }


}
