/*
 * Fills the home screen slider with banners, either a bundled language-specific image or images
 * cached from a JSON banner list. The constructor does all the work through setupSlider: cached
 * banners inside their date window whose image is on disk are collected in a map keyed by file
 * name, and if none qualify the bundled image is shown instead. Each slide gets a click handler
 * that opens a URL in MainActivity, the map or the notifications list according to the banner's
 * destination code. Auto-cycling is stopped while slides are added and restarted three seconds
 * later.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.welcome.FileEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;

public class HomeBannerManager {
    private SliderLayout slider;
    /**
     * When false, the first cached banner is also drawn into the separate static image view.
     */
    private boolean hideDefaultImage;
    /**
     * When true, the bundled image is shown even if cached banners exist.
     */
    private boolean useDefaultBanners;
    /**
     * Entries carry "UrlImagen", "UrlDestino", "Destino", "FechaCaducidad" and an optional
     * "FechaInicio".
     */
    private JsonArray bannerJson;
    private Context context;
    private Activity activity;

    public HomeBannerManager(Context context, Activity activity, boolean useDefaultBanners, JsonArray bannerJson, boolean hideDefaultImage) {
        this.context = context;
        this.activity = activity;
        this.useDefaultBanners = useDefaultBanners;
        this.bannerJson = bannerJson;
        this.hideDefaultImage = hideDefaultImage;

        setupSlider();
    }


    /**
     * Passes the URL to MainActivity in the "URL_EXTRA" extra.
     */
    private void openUrl(String value) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("URL_EXTRA", value);
        context.startActivity(intent);
    }

    private void openMap() {
        Intent mapIntent = new Intent(context, MapView.class);
        context.startActivity(mapIntent);
    }

    private void openNotifications() {
        Intent intent = new Intent(context, ListadoNotificaciones.class);
        context.startActivity(intent);
    }

    /**
     * Slides here are built from drawable resource ids; the map holds a single entry, so cycling
     * is stopped.
     */
    private void showDefaultSlides(HashMap<String, Integer> file_maps) {
        addDefaultSlideMap(file_maps);
        //  Carga en el slider desde recursos las imagenes
        for (String name : file_maps.keySet()) {
            DefaultSliderView view = new DefaultSliderView(context);
            addDefaultSlide(view, file_maps, name);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.addSlider(view);
        }

        slider.stopAutoCycle();
    }

    /**
     * Resolves a drawable named "landing_superior_<language code>"; getIdentifier returns 0 when
     * no such drawable exists.
     */
    private void addDefaultSlideMap(HashMap<String, Integer> file_maps) {
        // Usa el idioma para elegir la imagen correcta en la slide
        String language = LocaleManager.getLanguageCode(context);
        String drawable = "drawable/landing_superior_" + language;
        file_maps.put("Hazlo grande", activity.getResources().getIdentifier
                (drawable, null, activity.getPackageName()));

    }

    /**
     * Keeps a banner when now is after its start time (0 if absent) and before its expiry, both
     * epoch milliseconds, and its image exists in the app's private files; an expired banner has
     * its file deleted. Any parse error or missing key skips only that banner and is logged.
     */
    private void loadCachedSlides(HashMap<String, FileEntry> fileMaps, JsonArray BannerJSON) {
        // carga en el mapa el resto de las imagenes del caché
        Logger.logInfo("setImage", "=>=>=>" + BannerJSON);
        for (int i = 0; i < BannerJSON.size(); i++) {
            try {
                JsonObject banner = (JsonObject) BannerJSON.get(i);
                String urlImagen = banner.get("UrlImagen").getAsString();
                String urlDestino = banner.get("UrlDestino").getAsString();
                int destino = Integer.parseInt(banner.get("Destino").getAsString());
                Long fechaCaducidad = Long.valueOf(banner.get("FechaCaducidad").getAsString());
                Long fechaInicio = 0L;
                if (banner.has("FechaInicio")){
                    fechaInicio = Long.valueOf(banner.get("FechaInicio").getAsString());
                }
                    /* Toma el nombre del fichero a partir de la ultima "/"
                     * de la url de la imagen
                     */
                String nombreFichero = urlImagen.substring
                        (urlImagen.lastIndexOf('/') + 1);
                File file = context.getFileStreamPath(nombreFichero);
                // A banner whose start time is still in the future is neither added nor deleted,
                // so it can appear on a later run.
                if (fechaCaducidad>System.currentTimeMillis() && file.exists() && fechaInicio<System.currentTimeMillis()){
                    fileMaps.put(nombreFichero, new FileEntry(file, urlDestino, destino));
                }
                else if(fechaCaducidad<System.currentTimeMillis() && file.exists()){
                    file.delete();
                }
            } catch (Exception e) {
                Logger.logInfo("SetImageException", "" + e);
            }
        }
    }

    private void setDefaultImageClick(ImageView defaultImage) {
        defaultImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(context.getString(R.string.linkIndex));
            }
        });
    }

    /**
     * Destination 0 opens the banner URL; 1 opens the notifications list when
     * config_notificaciones is "1", else the URL; 2 opens the map when config_red_terrestre is
     * "1", else the URL; any other code opens the index link. The entry is looked up by name at
     * click time.
     */
    private void addSlide(DefaultSliderView textSliderView, final HashMap<String, FileEntry> fileMaps, final String name) {
        textSliderView.image(fileMaps.get(name).getFile()).setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
            @Override
            public void onSliderClick(BaseSliderView slider) {
                switch (fileMaps.get(name).getDestination()) {
                    case 0:
                        openUrl(fileMaps.get(name).getUrl());
                        break;
                    case 1:
                        if (context.getString(R.string.config_notificaciones).equals("1"))
                            openNotifications();
                        else
                            openUrl(fileMaps.get(name).getUrl());
                        break;
                    case 2:
                        if (context.getString(R.string.config_red_terrestre).equals("1"))
                            openMap();
                        else
                            openUrl(fileMaps.get(name).getUrl());
                        break;
                    default:
                        openUrl(context.getString(R.string.linkIndex));
                        break;
                }
            }
        });
    }

    private void addDefaultSlide(DefaultSliderView textSliderView, HashMap<String, Integer> file_maps, String name) {
        textSliderView.image(file_maps.get(name)).setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {

            @Override
            public void onSliderClick(BaseSliderView slider) {
                openUrl(activity.getString(R.string.linkIndex));
            }
        });
    }

    private void setupSlider() {
        slider = (SliderLayout) activity.findViewById(R.id.imageViewDinamico);
        HashMap<String, FileEntry> file_maps = new HashMap<String, FileEntry>();
        HashMap<String, Integer> file_default_map = new HashMap<String, Integer>();

        // Si se indica, se usan las imagenes por defecto
        if (useDefaultBanners)
            showDefaultSlides(file_default_map);

        else {
            loadCachedSlides(file_maps, bannerJson);
            // No cached banner qualified, so the bundled image is used instead.
            if (file_maps.size() < 1)
                showDefaultSlides(file_default_map);

            else {

                // HashMap iteration order is not insertion order, so the static image shows
                // whichever key comes first, not necessarily the first JSON entry.
                boolean first = true;

                for (String name : file_maps.keySet()) {

                    if (first && !hideDefaultImage) {
                        // Decodes the same private file that loadCachedSlides checked for
                        // existence.
                        Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(name).getAbsolutePath());
                        ImageView defaultImage = (ImageView)activity.findViewById(R.id.imageViewDefault);
                        setDefaultImageClick(defaultImage);
                        defaultImage.setImageBitmap(bitmap);
                        first = false;
                    }

                    DefaultSliderView view = new DefaultSliderView(context);
                    addSlide(view, file_maps, name);
                    slider.addSlider(view);
                }

                if (file_maps.size() == 1)
                    slider.stopAutoCycle();
            }

        }

        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        slider.setVisibility(View.VISIBLE);
        // Every path ends with cycling stopped; the Handler, bound to the current thread's looper,
        // restarts it after 3000 ms.
        slider.stopAutoCycle();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                slider.startAutoCycle();
            }
        }, 3000);
    }
}
