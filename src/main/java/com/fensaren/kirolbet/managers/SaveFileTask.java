/*
 * Background task that writes a byte array as a PDF into the public Downloads directory. It
 * registers the file with DownloadManager and then opens it in a PDF viewer through a FileProvider
 * content URI. The URL arguments are ignored and the result is always null.
 */
package com.fensaren.kirolbet.managers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.fensaren.kirolbet.main.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class SaveFileTask extends AsyncTask<URL, Integer, Long> {

    private Context context;
    private byte[] data;
    private String fileName;

    public SaveFileTask(Context context, byte[] data, String fileName) {
        this.context = context;
        this.data = data;
        this.fileName = fileName;
    }

    @Override
    protected Long doInBackground(URL... urls) {
        Logger.logInfo("SaveFile", "Guardando archivo");

        // Null data or an empty name does nothing. fileName must not be null, because isEmpty is
        // called on it.
        if (data != null && !fileName.isEmpty()) {
            File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + ".pdf");

            //Si existe nombre_archivo.pdf lo guarda como nombre_archivo(1).pdf
            int i = 1;
            // The counter starts at 1, so with "report.pdf" and "report(1).pdf" taken, the file
            // becomes "report(2).pdf".
            while (pdfFile.exists()) {
                pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + "(" + i + ").pdf");
                i++;
            }
            try {
                pdfFile.createNewFile();
                // The stream is flushed and closed before registering, so pdfFile.length() reports
                // the final size.
                try (FileOutputStream fos = new FileOutputStream(pdfFile, false)) {
                    fos.write(data);
                    fos.flush();
                }

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // The file shows up in the system Downloads list with a completion notification.
                downloadManager.addCompletedDownload(pdfFile.getName(), pdfFile.getName(), true, "application/pdf", pdfFile.getAbsolutePath(), pdfFile.length(), true);

                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared for the app, or getUriForFile throws.
                Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pdfFile);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                // Grants the viewer temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Logger.logInfo("SaveFile", "Guardando archivo2");
                context.startActivity(intent);

            } catch (Exception e) {
                // Any failure, whether file creation, DownloadManager, FileProvider or no PDF
                // viewer, is only printed.
                e.printStackTrace();
            }
        }
        return null;
    }

}
