/*
 * Runs the app's landing screen: it reads saved state from the "KJ_USER_PREFS" preferences and
 * flags from string resources, where a value of "1" turns a feature on. From these, onCreate picks
 * the startup path: the intro tour, the corporate community screen, the version check, menu and
 * subscription sync, betslip cleanup, the landing banner, or a forward to MainActivity when a
 * "urlParse" extra arrives. onResume binds the landing buttons on every resume and registers a
 * connectivity receiver, which onDestroy unregisters. Each tap opens the scanner, the map, a
 * TokenLoader or MainActivity with a URL. Static fields (context, prefs, optionsMenu, the version
 * strings) are shared with other classes, so prefs and context must be set early in onCreate
 * before anything reads them.
 */
package com.fensaren.kirolbet.welcome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.fonts.CustomTypefaceSpan;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.MenuDataCache;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.managers.AppVersionChecker;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.DeviceUtils;
import com.fensaren.kirolbet.managers.ExpiredBetslipCleaner;
import com.fensaren.kirolbet.managers.HomeBannerManager;
import com.fensaren.kirolbet.managers.ImageCacheLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LocationRegionChecker;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.managers.LogoffManager;
import com.fensaren.kirolbet.managers.MenuInfoLoader;
import com.fensaren.kirolbet.managers.PermissionUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.preferences.MyFragmentPreferenceActivity;
import com.fensaren.kirolbet.tour.IntroTour;
import com.fensaren.kirolbet.tour.TutorialDialog;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class Welcome extends AppCompatActivity {


	/**
	 * Filled from Settings.Secure.ANDROID_ID by loadAndroidId during onCreate.
	 */
	public static String androidId;

	/**
	 * Filled from PrefsUtils.getDeviceId in onCreate, after the community checks.
	 */
	public static String deviceId;

	public static boolean isFirstRun = true;
	/**
	 * Set at the start of onCreate from AndroidVersion.getSdkVersion().
	 */
	public static int sdkCode;
	public static boolean isTablet = false;
	Button deportesButton = null;
	Button registroButton = null;
	private Button futbolButton;
	private Button liveButton;
	private Button localesButton;
	private Button lectorButton;
	private TextView deportesText;
	private TextView liveText;
	private TextView localesText;
	private TextView futbolText;
	private TextView lectorText;
	private TextView registroText;
	/**
	 * Shared static handle to "KJ_USER_PREFS". It is null until onCreate calls loadPreferences,
	 * and static helpers such as saveCurrentVersion and isLoggedIn dereference it.
	 */
	static SharedPreferences prefs;
	/**
	 * Set in onCreateOptionsMenu; clearLoginState needs it to be non-null.
	 */
	public static Menu optionsMenu;
	/**
	 * Last version name saved in preferences, or "0" if none has been saved yet.
	 */
	private static String storedVersion;
	/**
	 * versionName of the installed package, read by loadAppVersionName.
	 */
	private static String currentVersion;
	Uri apkUri;
	private boolean hasTutorial;
	private static boolean fromLogin;
	/**
	 * Set to this as the first step of onCreate; listeners and static methods use it in place of
	 * the activity reference.
	 */
	public static Context context;
	/**
	 * Zero means the "usuarioLogeadoAlgunaVez" preference is absent or 0, and bindRegistroButton
	 * then shows the sign-up button.
	 */
	private int loggedOnceCount = 0;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * From the "haSeleccionadoComunidad" preference, forced to true in onCreate when communities
	 * are disabled.
	 */
	private Boolean communityReady; 
	private boolean communitiesEnabled;
	private LinearLayout infoBar;
	private ImageButton mapaButton;
	private ImageButton notificacionesButton;
	private ImageButton ajustesButton;
	private ImageButton escanerButton;
	private AlertDialog tourDialog;
	private String eventId;
	private String parseUrl;
	private String fromCorporate;
	private String comment;
	private boolean misBoletosEnabled;
	/**
	 * Filled by addPendingNotification and sent by showNotifications. Entries are appended and
	 * never removed in this class.
	 */
	private ArrayList<String> pendingSubscriptions = new ArrayList<String>();
	private ArrayList<String> pendingUnsubscriptions = new ArrayList<String>();
	/**
	 * Replaced in onCreate by the parsed default from resources.
	 */
	static Float  serverVersion = 0f;
	/**
	 * Three hours, 10,800,000 ms: how long after its start a match still counts for resending
	 * subscriptions.
	 */
	private long notifWindowMillis = DateUtils.HOUR_IN_MILLIS*3;
	private final int stateNone = 0, stateOne = 1, stateTwo = 2;
	/**
	 * Selects the bottom bar, token-based navigation and scanner URL; it is also required for the
	 * login token request in onCreate.
	 */
	public boolean isKirolPocket = false;
    private Object communityId;
	/**
	 * Each broadcast it receives launches the package installer for apkUri through installUpdate.
	 */
	BroadcastReceiver connectivityListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			installUpdate();
		}
    };

	private void loadCommunityId() {
		communityId = PrefsUtils.getCommunityId(this);
	}

	/**
	 * Float.parseFloat throws NumberFormatException if the resource is not a number, for example
	 * "1,5" instead of "1.5".
	 */
	private void loadDefaultServerVersion() {
		serverVersion = Float.parseFloat(getString(R.string.version_app_servidor_defecto));
	}

	/**
	 * The logo opens the external download link when isKirolPocket is set; otherwise it opens the
	 * index link inside MainActivity.
	 */
	private void setupLogoClick(ImageView logoImage) {
		logoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isKirolPocket) {
					Intent kirolPocketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.enlaceDescargaInfoApp)));
					startActivity(kirolPocketIntent);
				} else {
					openUrl(getString(R.string.linkIndex));
				}
			}
		});
	}

	/**
	 * The type is first passed through mapButtonType, so only 1 (scanner) and 2 (map) are special;
	 * every other value follows the URL path. Navigation happens on ACTION_UP, not on a click.
	 */
	private void bindLandingButton(View button, String url, final int type) {
		final int buttonType = mapButtonType(type);
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Tints the background while pressed; the ACTION_UP and ACTION_CANCEL branches
					// clear the filter so the tint never sticks.
					v.getBackground().setColorFilter(Welcome.context.getResources().getColor(R.color.gris_claro_fondo_estadistica_notif), PorterDuff.Mode.MULTIPLY);
					break;
				case MotionEvent.ACTION_UP:
					v.getBackground().clearColorFilter();
					if(buttonType==1){
						openScanner();
					} else if (buttonType==2){
						openMap();
					} else if(isKirolPocket){
						// With isKirolPocket set, a TokenLoader takes the URL instead of
						// MainActivity opening it directly.
						new TokenLoader(Welcome.context, prefs, url);
					} else if(isKirolPocket){
						new TokenLoader(Welcome.context, prefs, url);
					} else {
						openUrl(url);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					break;
				}
				// Returning true consumes every event, so the view keeps receiving the gesture's
				// later events and no OnClickListener on it would fire.
				return true;
			}
		});
	}

	private void setupActionBar() {
		// getSupportActionBar returns null when the theme has no action bar, so every setting is
		// skipped in that case.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.logo_superior);
			actionBar.setElevation(0);
			actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
		}
	}

	private void bindDeportesButton() {
		deportesButton = (Button) findViewById(R.id.buttonDeportes);
		deportesText = (TextView) findViewById(R.id.textButtonDeportes);
		setStyledText(deportesText, "", getString(R.string.landingDeportes));
		bindLandingButton(deportesButton, getString(R.string.linkIndex), 0);
	}

	private void bindFutbolButton() {
		futbolButton = (Button) findViewById(R.id.buttonFutbol);
		futbolText = (TextView) findViewById(R.id.textoButtonFutbol);
		setStyledText(futbolText, "", getString(R.string.landingFutbol));
		bindLandingButton(futbolButton, getString(R.string.linkFutbol), 0);
	}

	private void bindLectorButton() {
		lectorButton = (Button) findViewById(R.id.buttonLectorDeBoletos);
		lectorText = (TextView) findViewById(R.id.textoButtonLectorDeBoletos);
		setStyledText(lectorText, "", getString(R.string.landingLectorDeBoletos));
		bindLandingButton(lectorButton, "", 1);
		lectorButton.setBackgroundResource(R.drawable.landing_celda4);
	}

	private void bindLiveButton() {
		liveButton = (Button) findViewById(R.id.buttonLive);
		liveText = (TextView) findViewById(R.id.textButtonLive);
		setStyledText(liveText, "", getString(R.string.landingLive));
		bindLandingButton(liveButton, getString(R.string.linkLive), 0);
	}

	private void bindLocalesButton() {
		localesButton = (Button) findViewById(R.id.buttonLocales);
		localesText = (TextView) findViewById(R.id.textButtonLocales);
		String text, url;
		int type = 0;
		// config_galgos is checked first. With both flags "1", the button shows races; only
		// config_red_terrestre alone gives type 2, which opens the map and ignores the empty URL.
		if (getString(R.string.config_galgos).equals("1")) {
			text = getString(R.string.landingCarreras);
			url = getString(R.string.linkGalgos);
		} else if (getString(R.string.config_red_terrestre).equals("1")) {
			text = getString(R.string.landingPuntoCercano);
			type = 2;
			url = "";
		} else {
			text = getString(R.string.lateral_tenis).toUpperCase();
			url = getString(R.string.linkTenis);
		}
		setStyledText(localesText, "", text);
		bindLandingButton(localesButton, url, type);
	}

	/**
	 * Reuses the scanner button's view and fields, so bindLandingButtons calls either this or
	 * bindLectorButton, never both.
	 */
	private void bindProximosButton() {
		lectorButton = (Button) findViewById(R.id.buttonLectorDeBoletos);
		lectorText = (TextView) findViewById(R.id.textoButtonLectorDeBoletos);
		setStyledText(lectorText, "", getString(R.string.landingProximosEventos));
		bindLandingButton(lectorButton, getString(R.string.linkProximosEventos), 0);
	}

	private void bindRegistroButton() {
		registroButton = (Button) findViewById(R.id.buttonRegistro);
		registroText = (TextView) findViewById(R.id.textButtonRegistro);
		String url, text1, text2;
		// With loggedOnceCount 0, a single-line sign-up label is shown; otherwise a two-part label
		// links to upcoming and live events.
		if (loggedOnceCount == 0) {
			registroText.setSingleLine();
			text1 = "";
			text2 = getString(R.string.landingRegistrate);
			url = getString(R.string.linkRegistrate);
		} else {
			text1 = getString(R.string.landingProximos);
			text2 = getString(R.string.landingLiveConSalto);
			url = getString(R.string.linkProximosLive);
		}
		setStyledText(registroText, text1, text2);
		bindLandingButton(registroButton, url, 0);
	}

	/**
	 * Runs from onResume, so listeners and labels are reset on every resume.
	 * config_escaner_de_boletos decides what the shared fourth button does.
	 */
	private void bindLandingButtons() {
		bindLiveButton();
		bindLocalesButton();
		bindFutbolButton();
		bindRegistroButton();
		if (getString(R.string.config_escaner_de_boletos).equals("1")) {
			bindLectorButton();
		} else {
			bindProximosButton();
		}
		bindDeportesButton();
	}

	private void loadLandingImage() {
		ImageView logoImage = (ImageView) findViewById(R.id.imageViewDefault);
		// With language "esp" this looks up "drawable/landing_superior_esp". getIdentifier returns 0
		// when no such drawable exists.
		String imagePath = "drawable/landing_superior_" + LocaleManager.getLanguageCode(this);
		int imageResource = getResources().getIdentifier(imagePath, null, getPackageName());
		logoImage.setImageResource(imageResource);
		setupLogoClick(logoImage);
	}

	/**
	 * apply() writes asynchronously, while storedVersion is updated at once, so a later comparison
	 * in the same run already sees the new value.
	 */
	public static void saveCurrentVersion() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("VersionAppPreferences", currentVersion);
		editor.apply();
		storedVersion = currentVersion;
	}

	/**
	 * A valid cache lets HomeBannerManager build the banner from the stored index; otherwise the
	 * default image is shown and ImageCacheLoader fetches fresh content.
	 */
	private void loadLandingOrCache() {
		if (isImageCacheValid()) {
		//Aquí cargo la versión caché de la imagen parseada
			JsonArray cacheIndex = CacheManager.readImageCacheIndex(context);
			new HomeBannerManager(this, this, false, cacheIndex,false);
		} else {
			loadLandingImage();
			loadAds();
		}
	}

	/**
	 * When communities are disabled, the company code becomes the stored community id.
	 */
	private void saveComunidadPreference() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("idComunidad", getString(R.string.cod_empresa));
		editor.apply();
	}

	/**
	 * text1 gets the italic font and text2 the bold one. For example, text1 of length 5 and text2
	 * of length 4 give spans [0,5) and [5,9); with an empty text1 the first span is empty and all
	 * the text is bold.
	 */
	private void setStyledText(TextView textView, String text1, String text2) {
		Spannable word = new SpannableString(text1 + text2);
		String italicFont = getString(R.string.fuente_intermedia_italica);
		String doubleItalicFont = getString(R.string.fuente_negrita_doble_italica);
		Typeface regularTypeface = Typeface.createFromAsset(getAssets(), italicFont);
		Typeface boldTypeface = Typeface.createFromAsset(getAssets(), doubleItalicFont);
		word.setSpan(new CustomTypefaceSpan("sans-serif", regularTypeface), 0, text1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		word.setSpan(new CustomTypefaceSpan("sans-serif", boldTypeface), text1.length(),
				text1.length() + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(word);
	}

	/**
	 * Setting the stored expiry to 0 makes isImageCacheValid treat the cache as expired. The key
	 * is built from community id and language, so each pair has its own entry. It must match the key
	 * built in isImageCacheValid.
	 */
	private void clearImageCache() {
		// Deletes cache by setting timeToLive to zero
		String cacheKey = "image_cache_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json";
		PrefsUtils.putLong(cacheKey, 0, context);
	}

	/**
	 * The null check stops a second registration on repeated onResume calls. onDestroy unregisters
	 * the receiver and sets the field back to null.
	 */
	private void registerConnectivityReceiver() {
		if (connectivityReceiver == null) {
			connectivityReceiver = ConnectivityReceivers.createWelcomeConnectivityReceiver();
			IntentFilter filter = ConnectivityReceivers.getConnectivityFilter();
			registerReceiver(connectivityReceiver, filter);
		}
	}

	/**
	 * A MenuInfoLoader starts when the cached menu file is missing or expired; a fresh file causes
	 * no work.
	 */
	private void loadMenuInfo() {
		Logger.logInfo("info", "cargarMenuInfo");
		if (!MenuDataCache.hasCachedFile(context)) {
			Logger.logInfo("info", "noExisteArchivo");
			new MenuInfoLoader(context, prefs, false);
		} else {
			Logger.logInfo("info", "existeElArchivo");
			if (MenuDataCache.isExpired(context, prefs)) {
				Logger.logInfo("info", "haCaducado");
				new MenuInfoLoader(context, prefs, false);
			}
		}
	}

	private void loadNotifications() {
		// Resend the stored subscriptions after a subscription error
		Vector<MatchEvent> notificationQueue = loadNotificationQueue();
		// Called from onCreate only when hasParseError reports "true".
		showNotifications(notificationQueue);
	}

	/**
	 * Only forwards to MainActivity when a "urlParse" extra was read.
	 */
	private void openMainIfReady() {
		loadCommunityId();
		if (hasParseUrl()) {
			openMainActivity();
		}
	}
    /**
     * A match counts while its start time plus three hours is at or after now. A match started two
     * hours ago is resent; one started four hours ago is skipped.
     */
    private void showNotifications(Vector<MatchEvent> notificationQueue) {
	// Collect events still inside the notification window and send them as channel changes
	Calendar time = Calendar.getInstance();
	long actualTime = time.getTimeInMillis();
	for(MatchEvent match: notificationQueue){
		if(match.getStartTime()+notifWindowMillis>=actualTime)
			addPendingNotification(match.getEventId(), match.isActive() ? stateOne : stateNone);
	}
	// Both lists are sent in one call, even when they are empty.
	new SubscriptionManager(context).sendChannelChanges(pendingSubscriptions, pendingUnsubscriptions, false, false); 
    }

	private void syncNotifications() {	
		new VersionTracker(context, prefs).checkVersionInfo();
	}

    /**
     * Only stateOne goes to pendingSubscriptions. Every other state, including stateNone, goes to
     * pendingUnsubscriptions.
     */
    private void addPendingNotification(String eventId, int state) {
	if (state == stateOne) {
		pendingSubscriptions.add(eventId);
	} else {
		pendingUnsubscriptions.add(eventId);
	}
    }

	/**
	 * Defaults to false when the key has never been written.
	 */
	private Boolean isCommunitySelected() {
		return prefs.getBoolean("haSeleccionadoComunidad", false);
	}

	private boolean hasParseUrl() {
		return parseUrl != null;
	}

	private void checkVersion() {
		Logger.logInfo("checkVer", "chequearVERSION");
		new AppVersionChecker(context, prefs, null).checkVersion();
	}

	/**
	 * The key must match the one in clearImageCache. A missing file gives false. A stored expiry
	 * of 0 or in the past resets the expiry, deletes the images listed in the cache index and
	 * gives false. An expiry of now plus 60,000 ms gives true.
	 */
	private boolean isImageCacheValid() {
		String cacheKey = "image_cache_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json";
		File cacheFile = new File(context.getFilesDir() + "/" + cacheKey);
		boolean hasImage = true;
		boolean validateTimeToLive = true;
		boolean isValidCache; 
		if (!cacheFile.exists()) { // Case no cache stored
			hasImage = false;
		}
		else {
			// The expiry is an epoch time in milliseconds, stored under the same key as the file
			// name.
			Long timeToLive = prefs.getLong(cacheKey, 0);
			if(timeToLive==0||System.currentTimeMillis()>timeToLive){ // No expiry stored or expired
				if(hasImage){
					clearImageCache();
					JsonArray cacheIndex = CacheManager.readImageCacheIndex(context);
					CacheManager.deleteCachedImages(cacheIndex, context);
				}
				validateTimeToLive = false;
			} else if (System.currentTimeMillis() >= timeToLive) {
				validateTimeToLive = false;
			}
		}

		if (!hasImage||!validateTimeToLive) { // Case no cache stored START
			isValidCache = false;
		} else { // Case cached image
			isValidCache = true;
		}
		return isValidCache;
	}

	/**
	 * Static and dependent on context being set; it also reassigns the shared prefs.
	 */
	public static boolean loadTutorialFlag() {
		prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
		return prefs.getBoolean("tutorialHecho", false);
	}

	private void loadLoggedOnceCount() {
		loggedOnceCount = prefs.getInt("usuarioLogeadoAlgunaVez", 0);
	}

	/**
	 * Only the exact string "true" counts; a missing key defaults to "false".
	 */
	private boolean hasParseError() {
		Logger.logInfo("errorSusc", "HayErrorParse");
		return prefs.getString("errorSuscParse", "false").equals("true");
	}

	/**
	 * On first install ("0"), the current version is saved first, so the comparison below finds
	 * them equal and no tour dialog appears. For example, stored "2.1" against installed "2.2"
	 * shows the tour when config_mostrar_tutorial_actu is "1".
	 */
	private void loadVersionPrefs() {
		storedVersion = prefs.getString("VersionAppPreferences", "0");
		// If the package lookup fails, currentVersion keeps its earlier value, which is null on a
		// first run.
		loadAppVersionName();
		if (storedVersion.equals("0")) {
			// First install
			saveCurrentVersion();
		}
		if (!storedVersion.equals(currentVersion) && getString(R.string.config_mostrar_tutorial_actu).equals("1")) {
			showTourDialog();
		}
	}

	private void loadLocation() {
		new LocationRegionChecker(this, null).startLocationLookup();
	}

	/**
	 * Runs on every onStart. Request code 704 ties the permission answer to the matching case in
	 * onRequestPermissionsResult.
	 */
	private void checkLocationPermission() {
		if (PermissionUtils.hasPermission(this, 704)) {
			loadLocation();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 704);
		}
	}

	/**
	 * Uses findViewById, so it must run after setContentView, as onCreate does.
	 */
	private void setupBottomBar() {
		if (isKirolPocket) {
			//Initialize bottom bar
			escanerButton = (ImageButton) findViewById(R.id.escanerInf);
			mapaButton = (ImageButton) findViewById(R.id.mapaInf);
			notificacionesButton = (ImageButton) findViewById(R.id.notificacioInf);
	        ajustesButton = (ImageButton) findViewById(R.id.ajustesInf);
			//Listeners
			//Escáner
			escanerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openScanner();
				}
			});
			//Notificaciones
			notificacionesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
	            // With config_notificaciones not "1", tapping the button does nothing.
	            if (context.getString(R.string.config_notificaciones).equals("1")) {
					Intent intent = new Intent(context, ListadoNotificaciones.class);
					startActivity(intent);
	            }
				}
			});

			ajustesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, MyFragmentPreferenceActivity.class);
					// Request code 2 identifies this launch in any result that comes back.
					startActivityForResult(intent, 2);
				}
			});

	        // The map button stays visible only when config_red_terrestre is "1"; otherwise it is
	        // removed from the layout with GONE.
	        if (getString(R.string.config_red_terrestre).equals("1")) {
				//MotorRedTerrestre
		        mapaButton.setOnClickListener(new OnClickListener() {
			        @Override
					public void onClick(View arg0) {
				        openMap();
			      }
		        });	  	
			} else           
	        	mapaButton.setVisibility(View.GONE);

		} else {
			infoBar = (LinearLayout) findViewById(R.id.barraInf);
			infoBar.setVisibility(View.GONE);
		}
	}
	
	private void initDeviceInfo(){
		LocaleManager.initLanguage(context);
	}

	private void loadAds() {
		new ImageCacheLoader(context, prefs, this);
	}

	private void openScanner() {
		// Runtime permission requests exist from API 23 (M). Below that, the camera permission is
		// granted at install, so the scanner opens directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 700);
			} else {
				openScannerActivity();
			}
		} else {
			openScannerActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
            case 700:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScannerActivity();
                } else {
                    PermissionUtils.showPermissionDialog(this, 700);
                }
                break;

            case 701:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.showPermissionDialog(this, 701);
                }
                break;

            case 704:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadLocation();
                } else {
                    PermissionUtils.showPermissionDialog(this, 704);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
	}

	/**
	 * With no extras every field stays null, and hasParseUrl then keeps the user on this screen.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			parseUrl = extras.getString("urlParse");
			eventId = extras.getString("idEvento");
			comment = extras.getString("comentario");
			fromCorporate = extras.getString("desdeCorporativa");
		}
	}

	private void loadPreferences() {
		prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
	}

	private void loadAppVersionName() {
		// Flags 0 ask for basic package info, which is enough for versionName.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void loadAndroidId(){
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private void installUpdate() {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK,
		// because there is no calling activity task.
		promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
		getApplicationContext().startActivity(promptInstall);
	}
	
	/**
	 * Passes the same three extras on under the same keys they were read with.
	 */
	private void openMainActivity(){
		Intent intent = new Intent(this, MainActivity.class)
		.putExtra("urlParse", parseUrl)
		.putExtra("idEvento", eventId)
		.putExtra("comentario", comment);
		startActivity(intent);
	}
	/**
	 * MainActivity.scanLaunched is set before the start, so the flag is already in place when
	 * MainActivity runs.
	 */
	private void openScannerActivity(){
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		String url = getString(R.string.linkIndex);
		// isKirolPocket selects the target page; the "ESCANEAR" extra asks MainActivity to start
		// scanning.
		intent.putExtra("URL_EXTRA", isKirolPocket ? getString(R.string.linkKirolPocket) : url);
		intent.putExtra("ESCANEAR", "true");
		MainActivity.scanLaunched = true;
		startActivity(intent);
	}
	private void openMap(){
		Intent intent = new Intent(getBaseContext(), MapView.class);
		// The "LOCALES" extra is passed as the string "true", not a boolean.
		intent.putExtra("LOCALES", "true");
		startActivity(intent);
	}
	private void openUrl(String url){
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.putExtra("URL_EXTRA", url);
		startActivity(intent);
	}
	/**
	 * Logged in means the user id preference holds a non-empty string; a missing key reads as "".
	 */
	private static boolean isLoggedIn(){
		return !prefs.getString(WebViewManager.USER_ID_KEY, "").equals("");
	}

	/**
	 * Reads the preference again rather than communityReady. It opens the corporate screen only
	 * when no community is chosen, the tutorial is done and communities are enabled.
	 */
	private void openCorporateIfNeeded() {
		if (!prefs.getBoolean("haSeleccionadoComunidad", false) && hasTutorial&& getString(R.string.config_comunidades).equals("1")) {
			Intent intent = new Intent(getBaseContext(), PantallaCorporativa.class);
			intent.putExtra("desdeTutorial", "true");
			startActivity(intent);
		}
	}

	private void showTourIfFirst() {
		// Show tutorial if not done yet
		if (!hasTutorial) {
			Intent intentTutorial = new Intent(getBaseContext(), IntroTour.class);
			startActivity(intentTutorial);
			finish();
		}
	}

	/**
	 * Needs optionsMenu to be set, which only happens after onCreateOptionsMenu.
	 */
	public static void clearLoginState() {
		LoginRequest.sessionId = null;
		optionsMenu.findItem(R.id.logoff).setVisible(false);
		optionsMenu.findItem(R.id.login).setIcon(R.drawable.user_off);
	}
	private void showNoConnectionToast() {
		Toast.makeText(context, 
				context.getString(R.string.sin_conexion_login), 
				Toast.LENGTH_LONG).show();
	}
	/**
	 * The dialog is shown before TutorialDialog.initTutorial receives the inflated layout and the
	 * dialog.
	 */
	private void showTourDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.activity_tour, null);
		builder.setView(layout);
		tourDialog = builder.create();
		tourDialog.show();
		TutorialDialog.initTutorial(this, layout, tourDialog);
	}
	private void loadCommunities() {
		Logger.logInfo("info", "cargarComunidades");
		new CommunityLoader(context, null, prefs); // cargarComunidades
	}

	private void loadDeviceId() {
		deviceId = PrefsUtils.getDeviceId(context);
	}

	/**
	 * open, read and close must run in this order; the vector is read before close is called.
	 */
	private Vector<MatchEvent> loadNotificationQueue() {
		SubscriptionDao subscriptionDao = SubscriptionDao.getInstance(new Object[]{context});
		SubscriptionDao.open();
		Vector<MatchEvent> notifications = subscriptionDao.getSubscriptions();
		SubscriptionDao.close();
		return notifications;
	}

	@Override
	public void onBackPressed() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logInfo("oncreate", "On create welcome");
		super.onCreate(savedInstanceState);
		// Must come first: later steps and static helpers read Welcome.context.
		context = this;

		sdkCode = AndroidVersion.getSdkVersion();

		setupActionBar();
		loadAndroidId();
		// Must run before loadVersionPrefs and the other steps that read prefs.
		loadPreferences();
		loadVersionPrefs();
		hasTutorial = loadTutorialFlag();
		communityReady = isCommunitySelected();
		communitiesEnabled = getString(R.string.config_comunidades).equals("1");
		misBoletosEnabled = getString(R.string.config_mis_boletos).equals("1");
		setContentView(R.layout.activity_welcome);
		
		setupBottomBar();
		
	    // Activado o no comunidades
		if (!communitiesEnabled) {
			// With communities turned off, the app counts as ready and stores the company code as
			// the community.
			communityReady = true;
			saveComunidadPreference();
		}

		// Load corporate info here if !hasTutorial && !communityReady
		if (!communityReady && ! hasTutorial) {
			loadCommunities();
		}

		loadDeviceId();
		
		// Redirect to correct corporate view
		if (!communityReady && hasTutorial&&communitiesEnabled) {			
			openCorporateIfNeeded();
		}

		if (! isKirolPocket && hasTutorial && communityReady) {
			checkVersion();
		}

		// Menu data and notification sync need a chosen community; stored subscriptions are only
		// resent after a flagged parse error.
		if (communityReady) {
			loadMenuInfo();
			if (hasParseError())
				loadNotifications();
			if (! isKirolPocket)
				syncNotifications();
		}
		if (misBoletosEnabled) {
			// Clean outdated bets automatically
			new ExpiredBetslipCleaner(context, true).execute(new URL[]{});
			//Schedule clean expired bettings
			ServicioLimpiezaBoletos24h.establecerLimpiezaCada24Horas(this);
		}

		showTourIfFirst();
		loadDefaultServerVersion();
		initDeviceInfo();
		isTablet = DeviceUtils.isTablet(this);
		loadLoggedOnceCount();
		if (communityReady) {
			loadLandingImage();
			loadLandingOrCache();
		}
		readIntentExtras();
		// With communities enabled, the redirect waits for a chosen community; with them disabled,
		// any "urlParse" extra forwards at once.
		if (communityReady&&communitiesEnabled) {
			openMainIfReady();
		} else if (!communitiesEnabled && hasParseUrl()) {
			openMainActivity();
		}
		// Both checks must pass: the extra must be present and hold true.
		fromLogin = getIntent().hasExtra("DESDE_LOGIN") && getIntent().getBooleanExtra("DESDE_LOGIN", false);
		if (isKirolPocket && fromLogin && isLoggedIn()) {
			// KirolPocket token request when activity is loaded
			String url = getString(R.string.linkIndex);
			new TokenLoader(context, prefs, url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome, menu);
		// Stored statically so clearLoginState can change the login and logoff items later.
		Welcome.optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDestroy() {
	// Errors while unregistering are logged and swallowed, so super.onDestroy always runs.
	if (connectivityReceiver !=null) {
	    try {
		unregisterReceiver(connectivityReceiver);
		connectivityReceiver = null;
	    } catch (Exception e) {
		Logger.logInfo("welcomeExc", "" + e);
	    }
	}
	super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.login:
				if(isLoggedIn()){
					new TokenLoader(context, prefs, context.getString(R.string.linkMiCuenta));
				} else {
					// getActiveNetworkInfo is null with no network; both null and a not-connected
					// network lead to the same toast.
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork == null) {
						showNoConnectionToast();
					} else {
						boolean isConnected = activeNetwork.isConnected();
						boolean isAvailable = activeNetwork.isAvailable();
						if (isConnected && isAvailable) {
							Intent intent = new Intent(getBaseContext(), LoginActivity.class);
							startActivity(intent);
							// Set right after startActivity; the new activity's onCreate runs
							// later on the main thread, so it sees the flag.
							LoginActivity.clearedOnCreate = true;
						} else {
							showNoConnectionToast();
						}
					}
				}
				break;
			case R.id.logoff:
				new LogoffManager(context);
				return false;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		bindLandingButtons();
		registerConnectivityReceiver();
		if (isKirolPocket) {
			// With isKirolPocket set, a LoginManager is created on every resume.
			new LoginManager(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		checkLocationPermission();
		AnalyticsHelper.trackScreen(this, "Welcome");
		AnalyticsHelper.onActivityStart(this);
		isVisible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.onActivityStop(this);
		isVisible = false;
	}

	/**
	 * True between onStart and onStop, so other classes can tell whether this screen is showing.
	 */
	public static boolean isVisible = false;

	/**
	 * Passes 1 and 2 through and maps everything else to 0. For example, 5 becomes 0 and follows
	 * the URL path in bindLandingButton.
	 */
	private int mapButtonType(int type) {
		int value = 0;
		switch(type){
			case 1:
			case 2:
				value = type;
				break;
		}
		return value;
	}
}
