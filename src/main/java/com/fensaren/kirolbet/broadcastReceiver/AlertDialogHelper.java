/*
 * Shows a modal message dialog built from a title and a message. Its only way out is a single
 * neutral button, labelled from a string resource, which dismisses it.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fensaren.av.main.R;

public class AlertDialogHelper {
	
	public static void showAlert(String title, String message, final Context context){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			// setCancelable(false) means back presses and taps outside the dialog do not close it,
			// so the button is the only exit.
			builder.setMessage(message)
				.setCancelable(false)
			     .setNeutralButton(context.getString(R.string.botonCerrarAlert), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();		
	}
}
