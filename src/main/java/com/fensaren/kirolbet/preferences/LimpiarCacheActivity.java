package com.fensaren.kirolbet.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;

public class LimpiarCacheActivity extends Activity {

	private String cacheUrlPrefix;

	// Borra la cache del WebView y los ficheros del directorio de cache
	public static void clearCacheFiles(Context c)
	{
		// The WebView cache is cleared only once the shared WebView has been created; the files
		// are cleared in either case.
		if(WebViewManager.webView!=null) {
			WebViewManager.webView.clearCache(true);
		}
		File cacheDir = c.getCacheDir();
		if (cacheDir != null && cacheDir.isDirectory()) {
			File[] fileArray = cacheDir.listFiles();
			if(fileArray!=null)
			{
				// Only direct children of the cache directory are deleted; File.delete fails
				// on a non-empty subdirectory, and its result is ignored.
				for(int i=0; i<fileArray.length; i++)
				{
					File f = fileArray[i];
					f.delete();
				}
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limpiar_cache);
        
        cacheUrlPrefix = PrefsUtils.getHost(this);
        
    	clearCacheFiles(this);
    	Toast.makeText(this, getString(R.string.cache_eliminada), Toast.LENGTH_SHORT).show();
		String url = getString(R.string.linkLive);		
		url = LocaleManager.replaceLangPath(url, LimpiarCacheActivity.this);			
    	// Reloads the live page, with its language path adjusted, on the base URL once the cache
    	// is gone, where the shared WebView has been created.
    	if(WebViewManager.webView!=null)
    		WebViewManager.webView.loadUrl(cacheUrlPrefix + url);
    	
    	// The activity has no lasting screen; all its work is done in onCreate.
    	finish();
    }
    


@Override
protected void onRestart() {
	super.onRestart();
	Intent myIntent = new Intent(getBaseContext(),MainActivity.class);
    startActivity(myIntent);

}
	
    @Override
    public void onStart() {
      super.onStart();
      AnalyticsHelper.trackScreen(this, "LimpiarCache");
      AnalyticsHelper.onActivityStart(this);
    }
    @Override
    public void onStop() {
      super.onStop();
      AnalyticsHelper.onActivityStop(this);
    }
}
