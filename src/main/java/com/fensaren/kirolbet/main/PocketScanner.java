/*
 * Full-screen barcode scanner built on the journeyapps CaptureManager and DecoratedBarcodeView.
 * onCreate hides the action bar, shows or hides the help overlay according to the "scanMode"
 * extra, and starts decoding with settings taken from the launching intent. Each lifecycle
 * callback is then forwarded to the CaptureManager, so it must exist from onCreate onward.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.web.WebViewManager;

public class PocketScanner extends AppCompatActivity {

    /**
     * Set to this when the object is constructed, so the anonymous close listener can finish the
     * activity through it.
     */
    private Activity activity = this;
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    private void configureActionBar() {
        final ActionBar actionBar;
        if ((actionBar = getSupportActionBar()) != null) {
            actionBar.hide();
        }
    }

    private void setScanHelpVisible(final int scanMode) {
        final LinearLayout layoutCenter = (LinearLayout) findViewById(R.id.layoutScanCenter);
        final LinearLayout layoutHowto = (LinearLayout) findViewById(R.id.layoutScanHowto);
        // Only mode 1 shows the centre and how-to layouts and makes the how-to open the terminal
        // tutorial page through WebViewManager. Any other value, including the default 0, hides
        // them as INVISIBLE, so they still keep their space in the layout.
        if (scanMode == 1) {
            layoutCenter.setVisibility(View.VISIBLE);
            layoutHowto.setVisibility(View.VISIBLE);
            layoutHowto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewManager.loadUrl(getString(R.string.kp_conexion_terminal_tutorial), PocketScanner.this, Boolean.FALSE);
                }
            });
        } else {
            layoutCenter.setVisibility(View.INVISIBLE);
            layoutHowto.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pocket_scanner);

        // Create the view
        configureActionBar();
        this.setScanHelpVisible(this.getIntent().getIntExtra("scanMode", 0));

        // Listeners
        findViewById(R.id.tvscanClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                activity.finish();
            }
        });

        //Initialize the scanner (Barcode)
        this.barcodeView = (DecoratedBarcodeView) findViewById(R.id.scanner);
        this.captureManager = new CaptureManager(this, this.barcodeView);
        // The saved-state bundle lets the manager restore itself after recreation, pairing with
        // onSaveInstanceState below; decode() then starts scanning for a single result.
        this.captureManager.initializeFromIntent(this.getIntent(), savedInstanceState);
        this.captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The barcode view sees key presses first; only keys it does not consume reach the default
        // activity handling.
        return this.barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded so the manager pauses the barcode view while the activity is out of the
        // foreground and resumes it in onResume.
        this.captureManager.onPause();
    }

    /**
     * Se invoca cuando la actividad entra en foreground
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.captureManager.onSaveInstanceState(outState);
    }
}
