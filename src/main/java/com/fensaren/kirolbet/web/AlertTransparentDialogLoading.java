package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;

import com.fensaren.av.main.R;

/**
 * Igual que AlertDialogLoading pero sobre un fondo transparente.
 */
public class AlertTransparentDialogLoading extends Activity {

    //Instancia abierta, null si no se está mostrando
    public static Activity loadingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_loading);
        setFinishOnTouchOutside(false);
        loadingActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingActivity == this) {
            loadingActivity = null;
        }
    }
}
