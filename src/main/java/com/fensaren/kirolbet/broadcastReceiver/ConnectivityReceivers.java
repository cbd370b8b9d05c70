/*
 * Builds the broadcast receivers that react to network loss and recovery for a general case, the
 * web screen, the map screen and the welcome screen, plus the filter they are registered with.
 * Each receiver reads the EXTRA_NO_CONNECTIVITY flag. When that flag is absent or false, the
 * network counts as back, and the shared helpers check stored preferences for a pending
 * installation or a forced update. The web and map receivers keep their offline state in static
 * fields of WebViewManager and MapView. A loss broadcast sets a flag that the next recovery
 * broadcast consumes, so recovery without a prior loss does nothing there.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.OfflineHtmlProvider;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.AppVersionChecker;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.suscriptions.PendingChanges;
import com.fensaren.kirolbet.web.WebViewManager;

/**
 * Factory for the receivers that react to connectivity changes.
 */
public class ConnectivityReceivers {

	/**
	 * The key is suffixed with the community id, so a pending-installation flag saved for one
	 * community is not seen under another. A missing key reads as false.
	 */
	private static boolean isInstallationPending(Context context) {
		SharedPreferences prefs = PrefsUtils.getPrefs(context);
		return prefs.getBoolean("infoInstalacionPendiente_" + PrefsUtils.getCommunityId(context), false);
	}

	private static void checkMandatoryUpdate(Context context) {
		SharedPreferences prefs = PrefsUtils.getPrefs(context);
		// The version check runs only while the stored forced-update flag is true; with the key
		// absent nothing happens.
		Boolean modoActualizacionObligatoria = Boolean.valueOf(prefs.getBoolean("modoActuObligatoria", false));
		if (modoActualizacionObligatoria) {
			new AppVersionChecker(context, prefs, null).checkVersion();
		}
	}

	private static void runPendingInstall(Context context) {
		SharedPreferences prefs = PrefsUtils.getPrefs(context);
		VersionTracker versionTracker = new VersionTracker(context, prefs);
		versionTracker.checkVersionInfo();
	}

	/**
	 * Get the appropriate IntentFilter for connectivity changes.
	 */
	public static IntentFilter getConnectivityFilter() {
		// Before Lollipop the system connectivity broadcast is used directly. From Lollipop on,
		// receivers fire only when something broadcasts the app-defined action. An intent without
		// the extra is read as connectivity restored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		} else {
			return new IntentFilter("kirolbet.CONNECTIVITY_CHANGE");
		}
	}

	/**
	 * Create a standard connectivity receiver.
	 */
	public static BroadcastReceiver createConnectivityReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfo("sinconec", "onReceive");
				// A missing extra defaults to false, so any broadcast without it counts as
				// recovery and may start the pending installation.
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					Logger.logInfo("sinconec", "LOGIN recuperada la conexi\ufffdn");
					if (isInstallationPending(context)) {
						runPendingInstall(context);
					}
				} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					Logger.logInfo("sinconec", "PERDIDA recuperada la conexi\ufffdn");
				}
			}
		};
	}

	/**
	 * Create a web connectivity receiver that reloads the web view or shows the offline page.
	 */
	public static BroadcastReceiver createWebConnectivityReceiver(final Context activityContext) {
		return new BroadcastReceiver() {
			// Holds the last offline page built by this receiver instance; each loss broadcast
			// rebuilds it.
			private String offlineHtml;

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfo("sinconec", "onReceive");
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					// Acts only on the first recovery after a recorded loss, because noConnection
					// is static. Clearing it first makes later recovery broadcasts skip the
					// reload.
					if (WebViewManager.noConnection) {
						Logger.logInfo("sinconec", "vuelve la conexion");
						WebViewManager.noConnection = false;
						// Queued subscription changes are synced once the link is back. The index
						// URL is then built from the configured host plus the index path, with its
						// language segment replaced.
						PendingChanges.syncPendingChanges(context);
						String uriparm = LocaleManager.replaceLangPath(PrefsUtils.getHost(context) + context.getString(R.string.linkIndex), context);
						// If loading through the shared web view throws, the view is initialised
						// again on the current activity and the load is retried once. A second
						// failure propagates out of onReceive.
						try {
							WebViewManager.webView.loadUrl(uriparm);
						} catch (Exception e) {
							Logger.logInfo("exception", "exception en connectionListener MAIN recuperada: " + e);
							WebViewManager.INSTANCE.init(MainActivity.currentActivity);
							WebViewManager.webView.loadUrl(uriparm);
						}
						if (isInstallationPending(context)) {
							runPendingInstall(context);
						}
						checkMandatoryUpdate(context);
					}
				} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && WebViewManager.currentUrl != null) {
					Logger.logInfo("sinconec", "perdida la conexion");
					WebViewManager.hasReceivedError = false;
					try {
						// The URL being shown is kept in errorDescription, with the same
						// reinit-and-retry fallback as on recovery.
						WebViewManager.errorDescription = WebViewManager.webView.getUrl();
					} catch (Exception e) {
						Logger.logInfo("exception", "exception en connectionListener MAIN perdida: " + e);
						WebViewManager.INSTANCE.init(MainActivity.currentActivity);
						WebViewManager.errorDescription = WebViewManager.webView.getUrl();
					}
					WebViewManager.errorDescription = WebViewManager.webView.getUrl();
					Logger.logInfo("sinconec", "data webView" + WebViewManager.lastPageUrl);
					// The offline HTML is loaded with the asset folder as base URL, so relative
					// references in it resolve to bundled assets. noConnection is set last so that
					// the next recovery reloads the index.
					offlineHtml = new OfflineHtmlProvider(context).getOfflineHtml();
					WebViewManager.webView.loadDataWithBaseURL("file:///android_asset/", offlineHtml, "text/html", "utf-8", null);
					WebViewManager.noConnection = true;
				}
			}
		};
	}

	/**
	 * Create a map connectivity receiver for MapView.
	 */
	public static BroadcastReceiver createMapConnectivityReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					// Here mapReady marks that a loss was seen. On recovery the current map
					// activity is finished and a fresh one started, then the mark is cleared.
					if (MapView.mapReady) {
						MapView.instance.finish();
						Intent mapIntent = new Intent(context, MapView.class);
						context.startActivity(mapIntent);
						MapView.mapReady = false;
						if (isInstallationPending(context)) {
							runPendingInstall(context);
						}
					}
				} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					// On loss a long toast informs the user and the map is marked for a restart on
					// the next recovery.
					Toast.makeText(context, context.getString(R.string.perdida_conexion), Toast.LENGTH_LONG).show();
					MapView.mapReady = true;
				}
			}
		};
	}

	/**
	 * Create a welcome connectivity receiver.
	 */
	public static BroadcastReceiver createWelcomeConnectivityReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfo("devuser", "onReceive welcome");
				// On the welcome screen, recovery only checks for a pending installation; loss is
				// just logged.
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					if (isInstallationPending(context)) {
						runPendingInstall(context);
					}
				} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					Logger.logInfo("devuser", "onReceive conexi\ufffdn perdida welcome");
				}
			}
		};
	}
}
