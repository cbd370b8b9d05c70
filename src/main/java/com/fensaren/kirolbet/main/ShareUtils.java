/*
 * Sends a shared bet slip or plain text to Facebook, Twitter, WhatsApp or a system chooser. It
 * also parses the share JSON into a BetSlipShareModel. Each share method builds an Intent, asks
 * the PackageManager which installed activities can handle it, and either pins the Intent to the
 * matching app or falls back: a web URL for Facebook, default resolution for Twitter, an alert
 * dialog for WhatsApp. All of them start activities on the given context.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.broadcastReceiver.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {

    public static void shareOnFacebook(BetSlipShareModel betSlipShareModel, Context context) {
        String shareUrl = betSlipShareModel.getUrl();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        boolean found = false;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent, 0);
        // The first ACTION_SEND text handler whose package starts with the Facebook app prefix is
        // targeted, and the loop stops there. The URL goes in EXTRA_TEXT only in this branch.
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                found = true;
                break;
            }
        }
        // With no Facebook app installed, the mobile web sharer opens through a VIEW intent. The
        // share URL is appended as is.
        if (!found) {
            String sharerUrl = "http://m.facebook.com/sharer.php?u=" + shareUrl;
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        context.startActivity(shareIntent);
    }

    public static void shareOnTwitter(BetSlipShareModel sharedContent, Context context) {

        // Title and URL are both form-encoded, so "a b&c" becomes "a+b%26c" in the query string.
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                urlEncode(sharedContent.getTitle()), urlEncode(sharedContent.getUrl()));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        // There is no break, so if several packages match, the last one wins. If none match, the
        // VIEW intent resolves normally, for example to a browser.
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }
        context.startActivity(intent);

    }

    public static void shareOnWhatsApp(BetSlipShareModel betSlipShareModel, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The message is the title, a newline and then the URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, (betSlipShareModel.getTitle() + "\n" + betSlipShareModel.getUrl()));
        sendIntent.setType("text/plain");
        boolean found = false;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(sendIntent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                found = true;
            }
        }
        // The intent is pinned to exactly "com.whatsapp" once any package with that prefix is
        // found. When nothing matches, the user gets an alert instead of a crash from an
        // unresolvable intent.
        if (found) {
            sendIntent.setPackage("com.whatsapp");
            context.startActivity(sendIntent);
        }
        else{
            AlertDialogHelper.showAlert(context.getString(R.string.tituloImposibleCompartir),
                    context.getString(R.string.textoAlertaSinWhatsapp), context);
        }
    }

    public static String replaceAndroidWithMobile (String completeUrl){
        // Replaces every case-sensitive occurrence, so "Android/x" becomes "Mobile/x".
        return completeUrl.replace("Android", "Mobile");
    }

    /**
     * "url", "summary", "img" and "tipo" must all be present, otherwise get throws and null is
     * returned. A non-string value throws a ClassCastException, which is not caught. Only tipo "1"
     * reads "title". Tipo "0" or "2" gives an empty title, and any other tipo leaves the title
     * null.
     */
    public static BetSlipShareModel parseShareContent(String content){
        try {
            JSONObject jsonObject = new JSONObject(content);
            String link = (String) jsonObject.get("url");
            String contenido = (String) jsonObject.get("summary");
            String imgLink = (String) jsonObject.get("img");
            String tipo = (String) jsonObject.get("tipo");
            String titulo = null;
            if (tipo.equals("1"))
                titulo = (String) jsonObject.get("title");
            else if (tipo.equals("0") || tipo.equals("2"))
                titulo = "";
            return new BetSlipShareModel(titulo, contenido, link, imgLink, tipo);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    static public void shareText(Context context, String title, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is rewritten before sending, so shared links say "Mobile" instead of "Android".
        text = replaceAndroidWithMobile(text);
        i.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(i, context.getString(R.string.titulo_compartir)));
    }

    /**
     * Form-encodes s as UTF-8, which every Java platform supports, so the catch branch is not
     * expected to run in practice.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }
}
