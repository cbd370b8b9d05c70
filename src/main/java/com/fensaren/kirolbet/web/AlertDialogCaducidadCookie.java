package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.MainActivity;

/**
 * Aviso de caducidad de la sesión. Muestra la cuenta atrás de los segundos recibidos en
 * exposureExtraKey y devuelve RESULT_OK si el usuario quiere renovar la sesión, o RESULT_CANCELED
 * si la cierra o se acaba el tiempo.
 */
public class AlertDialogCaducidadCookie extends Activity {

    public static final String exposureExtraKey = "exposure";
    //Lo marca quien recibe la respuesta del aviso
    public static boolean buttonPressed = false;

    private static CountDownTimer countDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_caducidad_cookie);
        setFinishOnTouchOutside(false);
        buttonPressed = false;

        final TextView mensaje = (TextView) findViewById(R.id.textoCaducidad);
        Button renovar = (Button) findViewById(R.id.botonRenovarSesion);
        Button salir = (Button) findViewById(R.id.botonCerrarSesion);

        renovar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        salir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        int segundos = getIntent().getIntExtra(exposureExtraKey, 0);
        mensaje.setText(getString(R.string.textoCaducidadSesion, segundos));
        if (countDown != null) {
            countDown.cancel();
        }
        countDown = new CountDownTimer(segundos * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mensaje.setText(getString(R.string.textoCaducidadSesion, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                //Se acabó el tiempo: la sesión ha caducado
                setResult(RESULT_CANCELED);
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDown != null && isFinishing()) {
            countDown.cancel();
        }
    }

    /**
     * Cancela la cuenta atrás del aviso y la caducidad programada en segundo plano, una vez
     * atendida la respuesta del aviso.
     */
    public static void cancelPendingExpiry() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        if (WebViewManager.JsBridge.scheduleFuture != null) {
            WebViewManager.JsBridge.scheduleFuture.cancel(false);
        }
        WebViewManager.JsBridge.inPreSessionExpires = false;
        MainActivity.sessionAlertShown = false;
    }
}
