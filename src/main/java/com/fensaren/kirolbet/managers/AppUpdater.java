/*
 * Offers an app update through a dialog and, when the user accepts, either opens the store listing
 * or downloads an APK into the public Downloads folder with the system DownloadManager.
 * checkUpdate builds the dialog with buildUpdateDialog and shows it unless a saved remind-later
 * time has not yet passed; the positive button leads to openPlayStore or downloadUpdate.
 * downloadUpdate must run before startDownload because it sets downloadUri, which
 * installDownloadedApk hands to the installer once the registered receiver hears that a download
 * completed. startDownload shows the progress dialog first so dialogView exists before a
 * background thread polls the download and moves its progress bar.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;

import java.io.File;

public class AppUpdater {

    /**
     * Taken from the activity passed to the constructor; used to show dialogs, start activities
     * and register the completion receiver.
     */
    private Context context;
    /**
     * Fixed download target shared by downloadUpdate, which deletes any old copy and derives
     * downloadUri from it, and startDownload, which makes it the DownloadManager destination.
     */
    private File apkFile;
    /**
     * Installer-facing URI for apkFile, set in downloadUpdate and read in installDownloadedApk; it
     * stays null until downloadUpdate has run.
     */
    private Uri downloadUri;
    /**
     * Layout of the downloading dialog, created in showDownloadingDialog and read by startDownload
     * to find the progress bar.
     */
    private View dialogView;

    public AppUpdater(Activity activity) {
        context = activity;
        // The name is the app name string lowercased with spaces removed plus ".apk", so a name
        // "My App" gives "myapp.apk" in Downloads.
        apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.nombreApp).toLowerCase().replace(" ", "") + ".apk");
    }

    //Recibe de forma asincrona la broadcast cuando el archivo se haya descargado completamente
    BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
        // On each completion broadcast it is registered for, it launches the installer for
        // downloadUri.
        @Override
        public void onReceive(Context context, Intent intent) {
            installDownloadedApk();
        }
    };

    //Descarga el apk en la ruta indicada y muestra el progreso de la descarga
    private void startDownload(String apkUrl) {
        // The dialog must be shown first because it inflates dialogView, which the progress bar
        // lookup below depends on.
        showDownloadingDialog();
        final Uri uri = Uri.parse(apkUrl);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(context.getString(R.string.descargandoActu));
        // Registering before enqueue means the completion broadcast cannot arrive before the
        // receiver is in place.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        request.setDestinationUri(Uri.fromFile(apkFile));
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id selects this download in every polling query below.
        final long downloadId = downloadManager.enqueue(request);
        final ProgressBar barraProgresoDescarga = (ProgressBar) dialogView.findViewById(R.id.barraProgresoDescarga);
        // Polls the download row in a loop with no pause between queries until the status is
        // successful or failed, or until the row disappears.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(q);
                    if(cursor!=null) {
                        if (!cursor.moveToFirst()) {
                            // The download was cancelled or removed: there is nothing left to poll.
                            cursor.close();
                            break;
                        }
                        int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only terminal states end the loop; pending, running and paused keep it
                        // polling, and the final pass still updates the progress once.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        Logger.logInfo("actu", "TOTAL: " + bytesTotal);
                        Logger.logInfo("actu", "DESCARGADO: " + bytesDownloaded);
                        // Multiplying by 100L makes the product a long so large byte counts do not
                        // overflow int before dividing; for example 5,242,880 of 10,485,760 bytes
                        // gives 50.
                        final int dl_progress = (int) (bytesDownloaded * 100L / bytesTotal);
                        Logger.logInfo("actu", "PORCENTAJE: " + dl_progress);
                        barraProgresoDescarga.setProgress(dl_progress);
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    /**
     * The positive button clears the remind-later time only for non-forced prompts, then treats
     * value as a package id for the store or as a URL to download.
     */
    private AlertDialog.Builder buildUpdateDialog(final boolean forceUpdate, final String value, final boolean playStore) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.mensajeActualizacion))
                .setPositiveButton(context.getString(R.string.botonActualizar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving 0 makes checkUpdate's "now is past the saved time" test pass on
                        // the next check.
                        if (!forceUpdate)
                            saveRemindLater(0);
                        if (playStore)
                            openPlayStore(value);
                        else
                            downloadUpdate(value);
                    }
                });
        // A forced prompt gets no negative button and cannot be dismissed with back, leaving the
        // update action as the only way out.
        if (forceUpdate)
            builder.setCancelable(false);
        else

            builder.setNegativeButton(context.getString(R.string.botonMasTarde), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // caducidadAvisoActu is parsed as a millisecond delay added to now, so
                    // 86400000 postpones the prompt by one day; a non-numeric string throws
                    // NumberFormatException.
                    saveRemindLater(System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadAvisoActu)));
                    dialog.cancel();
                }
            });

        return builder;
    }

    /**
     * Opens the system installer on downloadUri with the APK MIME type; the read permission flag
     * lets the installer open a FileProvider content URI. The force-update preference is cleared
     * before launching.
     */
    private void installDownloadedApk() {
        Intent promptInstall = new Intent(android.content.Intent.ACTION_VIEW);
        PrefsUtils.setForceUpdate(context, false);
        promptInstall.setDataAndType(downloadUri, "application/vnd.android.package-archive");
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(promptInstall);
    }

    private void openPlayStore(String value) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + value));
        // Restricting the intent to the Play Store app makes startActivity throw
        // ActivityNotFoundException when that app is not installed.
        intent.setPackage("com.android.vending");
        context.startActivity(intent);
    }

    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDownloadingDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.descargandoActu)
                .setCancelable(false);

        // Kept in the field so startDownload can reach the progress bar inside it.
        dialogView = View.inflate(context, R.layout.dialog_descargando_apk, null);
        TextView tvDescarga = (TextView) dialogView.findViewById(R.id.tvDescarga);
        final Resources resources = context.getResources();
        // The string resource is rendered as HTML; tapping the text opens the help link resource
        // in a browser, and a missing handler is only logged.
        tvDescarga.setText(Html.fromHtml(resources.getString(R.string.mensajeSiErrorActualizacion)));
        tvDescarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String url = resources.getString(R.string.enlaceDescargaInfoApp);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);

                } catch (ActivityNotFoundException aex) {
                    aex.printStackTrace();
                }
            }
        });

        builder.setView(dialogView);
        showDialog(builder);
    }

    /**
     * Forced prompts are shown every time; others only once the current time passes the stored
     * "noMostrarMensajeActuHasta" value, which defaults to 0 so a first check always shows it.
     */
    public void checkUpdate(boolean forceUpdate, String enlace, boolean playStore){

        AlertDialog.Builder builder = buildUpdateDialog(forceUpdate, enlace, playStore);

        if (forceUpdate) {
            showDialog(builder);
        }

        else {

            long retrasaMensajeActualizacion = PrefsUtils.getPrefs(context)
                    .getLong("noMostrarMensajeActuHasta", 0);

            if (System.currentTimeMillis() > retrasaMensajeActualizacion) {
                showDialog(builder);
            }
        }
    }

    protected void downloadUpdate(String enlace){

        downloadUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkFile)
                : Uri.fromFile(apkFile);

        // Removing the old copy lets the new download be written to the same path that downloadUri
        // already points to.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        startDownload(enlace);

    }

    /**
     * Stores the epoch-millisecond time before which non-forced prompts stay hidden; 0 clears the
     * delay, and apply writes asynchronously.
     */
    protected void saveRemindLater(long later){

        SharedPreferences.Editor prefsEditor = PrefsUtils.getPrefs(context).edit();

        prefsEditor.putLong("noMostrarMensajeActuHasta", later);
        prefsEditor.apply();

    }
}
