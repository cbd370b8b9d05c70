/*
 * Builds a plain-text feedback message headed by the app version, SDK level, device model, display
 * language and configured host. It hands the message to an app handling ACTION_SEND and closes at
 * once. Coming back through onRestart also closes it, so it never stays on screen. onStart and
 * onStop report the screen to analytics.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.managers.PrefsUtils;

import java.util.Locale;

public class ReportesProblemasUsuarios extends Activity {
	String reportBody = "";// mensaje
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_habla_de_nosotros);
		
		reportBody = "- - - - - - - - - - - - -  \n";
		reportBody += "Versi\u00f3n App=" + AndroidVersion.getVersionName(ReportesProblemasUsuarios.this);
		reportBody += "\nVersi\u00f3n dispositivo=" + Build.VERSION.SDK_INT + "\n";
		reportBody += "Modelo=" + Build.MODEL;
		reportBody += "\nIdioma=" + Locale.getDefault().getDisplayLanguage();
		
		reportBody += "\nPortal=" + PrefsUtils.getHost(ReportesProblemasUsuarios.this) + "\n";
		
		reportBody += "- - - - - - - - - - - - -  \n";
		// The device details sit between dashed rule lines, followed by the prompt text and blank
		// lines where the user types the report.
		reportBody += "\n\n" + getString(R.string.texto_mensaje_reporte_error) + ":\n\n";
		
		Intent email = new Intent(Intent.ACTION_SEND);
		
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_problemas)});
		email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		email.putExtra(Intent.EXTRA_TEXT, reportBody);
		
		startActivity(email);
		this.finish();
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.trackScreen(this, "Reportes Problemas usuarios");
		AnalyticsHelper.onActivityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.onActivityStop(this);
	}
	
}
