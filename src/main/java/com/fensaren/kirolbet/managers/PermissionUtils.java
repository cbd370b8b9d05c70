package com.fensaren.kirolbet.managers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fensaren.av.main.R;

/**
 * Centralizes permission checking and user-facing rationale dialogs.
 */
public class PermissionUtils {


    /**
     * Shows a dialog explaining why the given permission is needed and offering
     * to open the application settings screen.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode) {

        String titulo = "";
        String mensaje = "";

        // 700: cámara, 701: ubicación, 704: información de región, resto: almacenamiento
        switch (requestCode) {
            // Any code other than 700, 701 or 704 (for example 702 or 703) gets the storage texts.
            // The position of default does not matter, because 704 still matches its own case.
            case 700:
                titulo = activity.getString(R.string.titulo_permiso_camara);
                mensaje = activity.getString(R.string.permiso_camara);
                break;
            case 701:
                titulo = activity.getString(R.string.titulo_permiso_mapa);
                mensaje = activity.getString(R.string.permiso_mapa);
                break;
            default:
                titulo = activity.getString(R.string.titulo_permiso_almacen);
                mensaje = activity.getString(R.string.permiso_almacen);
                break;
            case 704:
                titulo = activity.getString(R.string.titulo_permiso_mapa);
                mensaje = activity.getString(R.string.texto_alert_region_info);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User clicked OK button
                        Intent settingsIntent = new Intent();
                        // Opens this app's system details screen so the user can grant the
                        // permission there by hand.
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(settingsIntent);


                    }
                })
                .setNegativeButton(R.string.botonCerrarAlert, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User cancelled the dialog

                        if (requestCode == 704) {
                            // Only code 704 closes the calling activity when the dialog is
                            // dismissed. Other codes leave the activity open.
                            activity.finish();
                        }
                    }
                })
                .show();
    }


    /**
     * Returns {@code true} if the given permission is currently granted.
     * On pre-Marshmallow devices permissions are granted at install time, so this
     * always returns {@code true}.
     *
     * @param activity the calling activity.
     * @param requestCode the request code identifying the requested permission.
     * @return {@code true} when the permission has been granted.
     */
    public static boolean hasPermission(Activity activity, int requestCode) {
        // A partir Api 23 hay que pedir permisos manualmente
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Codes must match showPermissionDialog. 700 is camera, 701 and 704 are fine location, and
        // 702 and 703 are external storage writes.
        switch (requestCode) {
            case 700: {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            case 701: {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            case 702:
            case 703: {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            case 704: {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            default: {
                // An unknown code always reports the permission as not granted.
                return false;
            }
        }
    }
}
