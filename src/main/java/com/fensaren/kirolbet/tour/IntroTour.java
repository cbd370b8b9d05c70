/*
 * Shows the welcome screen that leads into the tutorial and asks for fine location access on every
 * start. onCreate hides the action bar and applies fonts. It loads community data when the
 * communities config string is "1", always stores the national host under hostComunidad, and wires
 * the enter button to open TourActivity. onStart then checks the permission under request code
 * 704. If the permission is already held, the location lookup starts; otherwise the system prompt
 * is shown, and onRequestPermissionsResult either starts the lookup or shows the app's permission
 * dialog.
 */
package com.fensaren.kirolbet.tour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.AutoResizeTextViewThinItalic;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.LocationRegionChecker;
import com.fensaren.kirolbet.managers.PermissionUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;

public class IntroTour extends AppCompatActivity {

    /**
     * Holds this instance, set in onCreate.
     */
    Context instance;
    private ActionBar actionBar;
    private AutoResizeTextViewThinItalic welcomeText;
    private View enterButton;
    private SharedPreferences preferences;
    private View enterTextView;

    private void startLocationFlow() {
        LocationRegionChecker checker = new LocationRegionChecker(this, null);
        checker.startLocationLookup();
    }

    private void requestLocationPermission() {
        if (PermissionUtils.hasPermission(this, 704)) {
            startLocationFlow();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 704);
        }
    }

    private void setupEnterButton() {
        enterButton = findViewById(R.id.botonEntrar);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), TourActivity.class);
                startActivity(i);
            }
        });
    }

    private void initCommunity() {
        // The loader object is not kept; only its construction with the shared preferences happens
        // here.
        new CommunityLoader(this, null, PrefsUtils.getPrefs(this));
    }

    private void saveHostCommunity() {
        preferences = PrefsUtils.getPrefs(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Runs on every onCreate, so any previously saved host is overwritten with the national
        // one.
        editor.putString("hostComunidad", getString(R.string.hostNacional));
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_intro_tour);

        enterTextView = findViewById(R.id.textoEntrar);
        welcomeText = (AutoResizeTextViewThinItalic) findViewById(R.id.textBienvenido);

        FontHelper.applyFont(enterTextView, this, getString(R.string.fuente_normal));
        FontHelper.applyFont(welcomeText, this, getString(R.string.fuente_normal_italica));

        // Only the exact string "1" enables the community step.
        if (getString(R.string.config_comunidades).equals("1")) {
            initCommunity();
        }

        saveHostCommunity();
        setupEnterButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 704 must match the code used in requestLocationPermission; results for other codes go
        // only to the superclass.
        if (requestCode == 704) {
            // An empty result array, which Android delivers when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationFlow();
            } else {
                // Permission denied
                PermissionUtils.showPermissionDialog(this, requestCode);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the check, and the prompt while
        // still not granted, repeats after returning from other screens.
        requestLocationPermission();
    }
}
