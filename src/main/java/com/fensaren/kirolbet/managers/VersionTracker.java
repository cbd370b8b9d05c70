/*
 * Records app installs and updates per community in SharedPreferences and reports them through
 * DeviceInfoSender. checkVersionInfo first resends any install or update report still flagged
 * pending. It then treats a stored last version code of "0" as a first install, and a stored code
 * that differs from the current version name as an update. Each case sets its pending flag before
 * sending, so a later check resends the report unless the flag has been cleared. prefs and
 * appContext are static, set by the constructor and shared with the static getters. The getters
 * fall back to the "KJ_USER_PREFS" file only when prefs is null, and they still need appContext to
 * be set.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.PantallaCorporativa;

import org.json.JSONException;

public class VersionTracker {

    private static SharedPreferences prefs;
    private static Context appContext;

    public VersionTracker(Context context, SharedPreferences prefs){
        appContext = context;
        VersionTracker.prefs = prefs;
    }

    private boolean hasPendingUpdateInfo() {
        return VersionTracker.prefs.getBoolean("infoActualizacionPendiente_" + PrefsUtils.getCommunityId(appContext), false);
    }

    private boolean hasPendingInstallInfo() {
        return VersionTracker.prefs.getBoolean("infoInstalacionPendiente_" + PrefsUtils.getCommunityId(appContext), false);
    }

    /**
     * Compares the code stored by saveLastVersionCode with the current version name. For example,
     * stored "2.1" and current "2.2" gives true. A stored "0" means nothing has been saved yet,
     * which isFirstInstall handles instead. When the resource flag is "1", it also preloads
     * PantallaCorporativa as a side effect.
     */
    private boolean hasNewVersion() {
        String lastVersionCode = getLastVersionCode();
        String currentVersionName = getCurrentVersionName();
        if (!lastVersionCode.equals(currentVersionName) && !lastVersionCode.equals("0")) {
            if(appContext.getString(R.string.config_comunidades_sin_descarga).equals("1")){
                try {
                    PantallaCorporativa.preload(appContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }else{
            return false;
        }
    }

    private boolean isFirstInstall() {
        Logger.logInfo("actu", "UltimaVersionCodigo=> " + getLastVersionCode());
        if (getLastVersionCode().equals("0"))
            return true;
        else
            return false;
    }

    /**
     * The third argument is true for an update report and false for an install report.
     * sendingPending marks a resend.
     */
    private void sendUpdateInfo(boolean sendingPending){
        new DeviceInfoSender(appContext, getCurrentVersionName(), true, sendingPending);
    }

    private void sendInstallInfo(boolean sendingPending){
        new DeviceInfoSender(appContext, getCurrentVersionName(), false, sendingPending);
    }

    public static String currentTimestamp(){
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getUpdateDate() {
        if(prefs == null){
            prefs = appContext.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        return prefs.getString("fechaActualizacion", "0");
    }

    /**
     * Returns the current time when no install date is stored, but does not store that time.
     */
    public static String getInstallDate() {
        if(prefs == null){
            prefs = appContext.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }

        String result = prefs.getString("fechaInstalacion", "0");
        if(result.equals("0")){
            result = currentTimestamp();
        }

        return result;
    }

    public static String getUpdateVersion() {
        if(prefs == null){
            prefs = appContext.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        return prefs.getString("versionActualizacion", "0");
    }

    public static String getInstallVersion() {
        if(prefs == null){
            prefs = appContext.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        return prefs.getString("versionInstalacion", "0");
    }

    /**
     * Written through the static prefs, so a VersionTracker must have been constructed first.
     */
    public static void setFlag(String key, boolean value) {
        SharedPreferences.Editor editor = VersionTracker.prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The key includes the community id, so each community keeps its own last version code.
     */
    public static void saveLastVersionCode(String versionCode) {
        SharedPreferences.Editor editor = VersionTracker.prefs.edit();
        editor.putString("ultimaVersionCodigoGuardada_" + PrefsUtils.getCommunityId(appContext), versionCode);
        editor.apply();
    }

    private void saveUpdateVersion() {
        SharedPreferences.Editor editor = VersionTracker.prefs.edit();
        editor.putString("versionActualizacion", getCurrentVersionName());
        editor.apply();
    }

    private void saveInstallVersion() {
        SharedPreferences.Editor editor = VersionTracker.prefs.edit();
        editor.putString("versionInstalacion", getCurrentVersionName());
        editor.apply();
    }

    /**
     * On a first install the stored code is "0", so hasNewVersion returns false and only an
     * install report goes out. The first-install branch re-reads the pending flags, so it is
     * skipped while an install or update report is still pending.
     */
    public void checkVersionInfo(){
        // si hay info de instalación o actualización pendiente mandar de nuevo este tipo

        if (hasPendingInstallInfo() || hasPendingUpdateInfo()) {
            Logger.logInfo("actu", "Hay info pendiente");
            if (hasPendingInstallInfo()) {
                Logger.logInfo("actu", "Envio info instalacion pendiente");
                sendInstallInfo(true);
            }

            if (hasPendingUpdateInfo()) {
                Logger.logInfo("actu", "Envio info actualizacion pendiente");
                sendUpdateInfo(true);
            }
        }

        if (!hasPendingInstallInfo() && !hasPendingUpdateInfo() && isFirstInstall()) {
            // mandar peticion marcando el flag en el momento del envio
            Logger.logInfo("actu", "Se acaba de instalar envio la info");
            setFlag("infoInstalacionPendiente_" + PrefsUtils.getCommunityId(appContext), true);
            saveInstallVersion();
            sendInstallInfo(false);
        }

        if (hasNewVersion()) {
            // mandar peticion marcando el flag en el momento del envio
            Logger.logInfo("actu", "Se acaba de actualizar envio la info");
            setFlag("infoActualizacionPendiente_" + PrefsUtils.getCommunityId(appContext), true);
            saveUpdateVersion();
            sendUpdateInfo(false);
        }
    }

    public String getLastVersionCode() {
        return VersionTracker.prefs.getString("ultimaVersionCodigoGuardada_" + PrefsUtils.getCommunityId(appContext), "0");
    }

    /**
     * If the package lookup fails, pInfo stays null and reading versionName throws
     * NullPointerException.
     */
    public String getCurrentVersionName() {
        PackageInfo pInfo = null;
        try {
            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }
}
