/*
 * Fetches a list of banner images from the host, caches the list and each image in app storage,
 * then builds the home banner when every image is saved. The constructor starts the chain at once:
 * fetchImageList requests the list with headers built by ApiClient. A 200 response goes to
 * processImageList, which writes the list to a JSON file, starts one download per entry's
 * "UrlImagen" and stores an expiry time in prefs. Each downloaded file goes to saveBitmap, which
 * re-saves it as PNG on its own thread and bumps the shared savedImages counter. A failure at the
 * headers, list, download or save step calls showFallback, which builds the banner in fallback
 * mode from cachedList.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.welcome.Welcome;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCacheLoader {

    private Context context;
    private SharedPreferences prefs;
    private Activity activity;
    private JsonArray cachedList;
    /**
     * Shared by every saveBitmap thread; incrementAndGet gives each thread a distinct count, so
     * only one thread can see the count equal the list size. It is never reset, and each instance
     * fetches only one list.
     */
    private final AtomicInteger savedImages = new AtomicInteger();

    /**
     * The network request starts here, so context, prefs and activity must be usable before
     * construction.
     */
    public ImageCacheLoader(Context context, SharedPreferences prefs, Activity activity) {
        this.context = context;
        this.prefs = prefs;
        this.activity = activity;
        fetchImageList();
    }

    /**
     * The file name is the same string saveCacheExpiry uses as its prefs key. With community "3"
     * and language "es" it is image_cache_3_es.json in getFilesDir(). Write errors are only
     * printed.
     */
    private void saveImageList(JsonArray list) {
        try {
            FileWriter file = new FileWriter(context.getFilesDir() + "/" + "image_cache_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context)+ ".json");
            file.write(list.toString());
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void queueImageDownload(String path, JsonArray list) {
        // Unlike fetchImageList, no "/" is inserted between host and path, so the path from the
        // list is appended as it stands.
        String builtUrl = PrefsUtils.getHost(context) + path;
        downloadImageFile(builtUrl, list);
    }

    /**
     * The cached file name is the last URL segment: ".../img/banner1.jpg" is saved as
     * "banner1.jpg", even though the content is now PNG. For PNG, Android ignores the quality
     * argument of 1. If the file cannot be decoded, bitmap is null and compress throws the
     * NullPointerException caught below.
     */
    private void saveBitmap(final String url, final File file, final JsonArray list) {
        new Thread(){
            public void run(){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                try {
                    FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 1, out);
                    // activate previews and display when all have been downloaded
                    if(savedImages.incrementAndGet() == list.size() && Welcome.isVisible){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new HomeBannerManager(context, activity, false, list, true);
                            }
                        });
                    }
                }catch (FileNotFoundException | NullPointerException e){
                    // showFallback creates UI, so it is posted to the UI thread rather than run on
                    // this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFallback();
                        }
                    });
                }
            }
        }.start();
    }

    private void fetchImageList(){
        String linkPath = context.getString(R.string.link_obtener_imagen_dinamica);
        String linkPathToReplace = LocaleManager.replaceLangPath(linkPath, context);
        String url = PrefsUtils.getHost(context) + "/" + linkPathToReplace;
        Header headers[] = buildHeaders(url);
        if (headers == null) {
            // The request could not be built: it fails as a failed download does.
            new Handler(Looper.getMainLooper()).post(this::showFallback);
            return;
        }
        RequestParams params = new RequestParams();
        // A JSON array body reaches this onSuccess overload. It is converted from org.json to a
        // Gson JsonArray by way of its string form.
        HttpClientHelper.get(context, headers, url, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Logger.logInfo("sus", "ImageDownload Response=>" + response + "  Status Code =>" + statusCode);
                JsonArray listImages = new Gson().fromJson(response.toString(), JsonArray.class);
                processImageList(statusCode, listImages);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("sus", "Response=>" + throwable + "  Status Code =>" + statusCode);
                showFallback();
            }
        });
    }

    /**
     * path is the full URL built by queueImageDownload. Its last segment also names the saved
     * file.
     */
    private void downloadImageFile(final String path, final JsonArray list){
        HttpClientHelper.getSimple(context, path, new FileAsyncHttpResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Logger.logInfo("img", file + "");
                saveBitmap(path, file, list);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
                showFallback();
            }
        });
    }

    /**
     * The request is built only to get its headers. The URL, an empty header map, empty params, an
     * empty JSON body, the device ANDROID_ID and the language code go to ApiClient. It returns
     * null when building throws HttpException.
     */
    private Header[] buildHeaders(String url){
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        JSONObject jsonParams = new JSONObject();
        HttpMessage requestMessage = null;
        try {
            requestMessage = ApiClient.buildRequest(
                    url,
                    headers,
                    "GET",
                    params,
                    jsonParams,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(context)
            );
        } catch (HttpException e) {
            e.printStackTrace();
            return null;
        }
        return requestMessage.getAllHeaders();
    }

    private void saveCacheExpiry(){
        // add cache duration from string resource to current time and save to pref
        PrefsUtils.putLong("image_cache_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json", System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadContenidoCarruselMiliseconds)), context);
    }

    /**
     * Does nothing unless Welcome.isVisible, so the fallback is dropped while the welcome screen
     * is hidden.
     */
    protected void showFallback() {
        if(Welcome.isVisible){
            new HomeBannerManager(context, activity, true, cachedList, true);
        }
    }

    /**
     * A status other than 200 does nothing, with no fallback. Any exception, such as an entry with
     * no "UrlImagen", is logged and stops the loop. Downloads already queued still run, and the
     * expiry is not saved.
     */
    protected void processImageList(int statusCode, JsonArray list) {
        if (statusCode == 200) {
            try {
                saveImageList(list);
                int listSize = list.size();
                for (int i = 0; i < listSize; i++) {
                    JsonObject infoImagen = (JsonObject) list.get(i);
                    String path = infoImagen.get("UrlImagen").getAsString();
                    Logger.logInfo("dinam", "infoImagen guardada" + infoImagen);
                    queueImageDownload(path, list);
                }
                saveCacheExpiry();
            }catch(Exception e){
                Logger.logInfo("imgDownloaderExc", e + "");
            }
        }



    }
}
