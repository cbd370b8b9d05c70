/*
 * Sets up app-wide behaviour at process start. attachBaseContext installs multidex first. onCreate
 * then registers a network callback that rebroadcasts network changes as a private connectivity
 * intent, sends two heartbeat broadcasts, posts the commercial channel subscriptions and creates a
 * LocationNotifier. The connectivity callback is only registered on Lollipop and later, so earlier
 * versions get no connectivity broadcasts from here.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.managers.LocationNotifier;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@SuppressLint("NewApi")
public class Application extends android.app.Application {

    private void sendHeartbeats() {
        sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    /**
     * noConnectivity is false when a network becomes available and true when one is lost;
     * receivers read it from the extra of the same name.
     */
    private Intent connectivityIntent(boolean noConnectivity) {
        Intent intent = new Intent();
        intent.setAction("kirolbet.CONNECTIVITY_CHANGE");
        intent.putExtra("noConnectivity", noConnectivity);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed right after the base context is attached, before onCreate or
        // any class from a secondary dex runs.
        androidx.multidex.MultiDex.install(this);
    }

    private void subscribeCommercialChannels() {
        SubscriptionManager subscriber = new SubscriptionManager(this);

        ArrayList<String> channelNames = new ArrayList<String>();
        channelNames.clear();

        // The community channel is added before the general one. For example, community id "abc"
        // gives ["comerciales-abc", "comerciales"], and an empty id gives only ["comerciales"].
        String comunidad = PrefsUtils.getCommunityId(this);
        if (!comunidad.equals(""))
            channelNames.add("comerciales-" + comunidad);

        channelNames.add("comerciales");

        // The subscription URL is the two string resources joined with no separator.
        String link = getString(R.string.host_temporal_GCM) +
                getString(R.string.link_suscribir_a_canal_GCM);

        subscriber.postChannels(channelNames,
                link, false, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        registerConnectivityCallback();
        sendHeartbeats();
        subscribeCommercialChannels();

        new LocationNotifier(this);
    }

    @SuppressLint("NewApi")
    private void registerConnectivityCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback fires for each network that matches the request. With two networks up,
        // losing one still broadcasts noConnectivity=true.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                sendBroadcast(connectivityIntent(false));
            }

            @Override
            public void onLost(Network network) {
                sendBroadcast(connectivityIntent(true));
            }
        });
    }
}
