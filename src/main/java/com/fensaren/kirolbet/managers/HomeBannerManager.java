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
import com.daimajia.slider.library.c.a_2;
import com.daimajia.slider.library.c.b_2;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.welcome.FileEntry;

import java.io.File;
import java.util.HashMap;

public class HomeBannerManager {
    private SliderLayout slider;
    private boolean hideDefaultImage;
    private boolean useDefaultBanners;
    private c.a.b.i bannerJson;
    private Context context;
    private Activity activity;

    public HomeBannerManager(Context context, Activity activity, boolean useDefaultBanners, c.a.b.i bannerJson, boolean hideDefaultImage) {
        this.context = context;
        this.activity = activity;
        this.useDefaultBanners = useDefaultBanners;
        this.bannerJson = bannerJson;
        this.hideDefaultImage = hideDefaultImage;

        setupSlider();
    }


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
        Intent mapIntent = new Intent(context, ListadoNotificaciones.class);
        context.startActivity(mapIntent);
    }

    private void showDefaultSlides(HashMap<String, Integer> file_maps) {
        addDefaultSlideMap(file_maps);
        //  Carga en el slider desde recursos las imagenes
        for (String name : file_maps.keySet()) {
            b_2 view = new b_2(context);
            addDefaultSlide(view, file_maps, name);
            slider.setIndicatorVisibility(PagerIndicator.b_2.Invisible);
            slider.c(view);
        }

        slider.l();
    }

    private void addDefaultSlideMap(HashMap<String, Integer> file_maps) {
        // Usa el idioma para elegir la imagen correcta en la slide
        String language = LocaleManager.getLanguageCode(context);
        String drawable = "drawable/landing_superior_" + language;
        file_maps.put("Hazlo grande", activity.getResources().getIdentifier
                (drawable, null, activity.getPackageName()));

    }

    private void loadCachedSlides(HashMap<String, FileEntry> fileMaps, c.a.b.i BannerJSON) {
        // carga en el mapa el resto de las imagenes del caché
        Logger.logInfo("setImage", "=>=>=>" + BannerJSON);
        for (int i = 0; i < BannerJSON.size(); i++) {
            try {
                c.a.b.o banner = (c.a.b.o) BannerJSON.q(i);
                String urlImagen = banner.w("UrlImagen").h();
                String urlDestino = banner.w("UrlDestino").h();
                int destino = Integer.parseInt(banner.w("Destino").h());
                Long fechaCaducidad = Long.valueOf(banner.w("FechaCaducidad").h());
                Long fechaInicio = 0L;
                if (banner.y("FechaInicio")){
                    fechaInicio = Long.valueOf(banner.w("FechaInicio").h());
                }
                    /* Toma el nombre del fichero a partir de la ultima "/"
                     * de la url de la imagen
                     */
                String nombreFichero = urlImagen.substring
                        (urlImagen.lastIndexOf('/') + 1);
                File file = context.getFileStreamPath(nombreFichero);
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

    private void addSlide(b_2 textSliderView, final HashMap<String, FileEntry> fileMaps, final String name) {
        textSliderView.h(fileMaps.get(name).getFile()).k(new a_2.e_2() {
            @Override
            public void a(a_2 slider) {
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

    private void addDefaultSlide(b_2 textSliderView, HashMap<String, Integer> file_maps, String name) {
        textSliderView.g(file_maps.get(name)).k(new a_2.e_2() {

            @Override
            public void a(a_2 slider) {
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
            if (file_maps.size() < 1)
                showDefaultSlides(file_default_map);

            else {

                boolean first = true;

                for (String name : file_maps.keySet()) {

                    if (first && !hideDefaultImage) {
                        Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(name).getAbsolutePath());
                        ImageView defaultImage = (ImageView)activity.findViewById(R.id.imageViewDefault);
                        setDefaultImageClick(defaultImage);
                        defaultImage.setImageBitmap(bitmap);
                        first = false;
                    }

                    b_2 view = new b_2(context);
                    addSlide(view, file_maps, name);
                    slider.c(view);
                }

                if (file_maps.size() == 1)
                    slider.l();
            }

        }

        slider.setIndicatorVisibility(PagerIndicator.b_2.Invisible);
        slider.setVisibility(View.VISIBLE);
        slider.l();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                slider.j();
            }
        }, 3000);
    }
}
