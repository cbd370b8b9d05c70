/*
 * Turns Firebase push payloads into NotificationData and picks the small icon for a notification
 * type. fromMap branches on the channelType key, reading the full event payload on channel 0 and
 * building a one-line summary on channel 1; fromFirebaseMessage builds the same summary shape from
 * a message's notification part. getIconForType stands apart and depends only on the type code and
 * the running API level.
 */
package com.fensaren.kirolbet.notification;

import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.fensaren.av.main.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationMapper {

    public static NotificationData fromMap(Map<String, String> data) {

        // Throws NumberFormatException if channelType is missing or not an integer. Any value
        // other than 0 or 1 skips both branches and yields an empty title, url and event id with
        // type 1.
        int channelType = Integer.parseInt(data.get("channelType"));

        String title = "";
        String url = "";
        String eventId = "";
        ArrayList<String> lastComments = new ArrayList<String>();
        String currentMarker = "";
        int notificationType = 1;
        Boolean isUpdate = false;
        Boolean isSummary = false;

        JSONArray array = new JSONArray();

        if (channelType == 0) {

            title = data.get("title");
            url = data.get("url");
            String eventIdAux = data.get("eventId");
            // Keeps only the part before the first hyphen, so 12345-2 becomes 12345, and an id
            // with no hyphen is unchanged. A missing eventId key throws NullPointerException here.
            eventId = eventIdAux.replaceFirst("-.*", "");
            notificationType = Integer.parseInt(data.get("notificationType"));
            currentMarker = data.get("currentMarker");
            isUpdate = Boolean.valueOf(data.get("isUpdate"));
            // Malformed lastComments JSON is only logged, because the JSONArray constructor fails
            // before the loop runs, so the notification is still built with an empty comment list.
            try {
                array = new JSONArray(data.get("lastComments"));
                for (int inx = 0; inx < array.length(); inx++) {
                    lastComments.add(array.get(inx).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (channelType == 1) {

            title = data.get("title");
            url = data.get("url");
            currentMarker = "";
            isSummary = true;
            notificationType = 1;
            lastComments.add(data.get("textAlert"));
            eventId = "0000";
        }

        // The fifth argument is the slot read back through getTextAlert. Here it carries
        // currentMarker, which is empty on channel 1, while channel 1's textAlert key goes into
        // lastComments.
        return new NotificationData(title, url, eventId, lastComments, currentMarker, notificationType, isUpdate, isSummary);
    }

    public static NotificationData fromFirebaseMessage(RemoteMessage remoteMessage) {

        // getNotification returns null for data-only messages, so this path needs a message that
        // has a notification part.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        String title = notification.getTitle();
        String textAlert = notification.getBody();

        String url = data.get("url");
        ArrayList<String> lastComments = new ArrayList<>();
        lastComments.add(textAlert);

        return new NotificationData(title, url, "0000", lastComments, "", 1, false, true);
    }

    public static int getIconForType(int notificationType) {

        // Below Lollipop the coloured drawables are used. From Lollipop on, the white variant is
        // chosen wherever one exists.
        boolean lollipopVersionOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        switch (notificationType) {
            case 0:
            case 6:
                return lollipopVersionOrHigher ? R.drawable.eve_fin_white : R.drawable.eve_fin;

            case 40001:
            case 40002:
                return lollipopVersionOrHigher ? R.drawable.gol_white : R.drawable.gol;

            case 40003:
            case 40004:
                return R.drawable.tarj_amarilla;

            case 40005:
            case 40006:
                return R.drawable.tarj_roja;

            case 40007:
            case 40008:
                return R.drawable.tarj_amarilla2;

            case 40009:
            case 40010:
                return lollipopVersionOrHigher ? R.drawable.sustitucion_white : R.drawable.sustitucion;
            default: //General notification
                return R.drawable.notificacion_superior;
        }
    }
}
