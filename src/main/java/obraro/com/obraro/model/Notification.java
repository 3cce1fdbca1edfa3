/*
 * Carries both notification badge counts and one popup's content, all filled from the same object.
 * It also builds the request body that asks the server for one of four notification operations.
 * Only operationType is sent.
 */
package obraro.com.obraro.model;

import org.json.JSONObject;

public class Notification {

    public static String krootNotificationJSON = "idglobo";
    public static String kgloboNotificationJSON = "globo_notificacion";
    public static String kgloboPromoJSON = "globo_promos";
    public static String krootPopupsJSON = "popups";
    public static String kidNotificacionPopupsJSON = "id_notificacion";
    public static String ktextoPopupsJSON = "texto";
    public static String kimagenPopupsJSON = "imagen";
    public static String kurlPopupsJSON = "url";
    public static String ktipoPopupsJSON = "tipo";
    public static String koperationTypeNotificationJSON = "operationType";

    /**
     * Badge counts; 0 when the key is absent.
     */
    public int globo_notificacion;
    public int globo_promos;

    public String id_notificacionPopUp;
    public String textoPopUp;
    public String imagenPopUp;
    public String urlPopUp;
    public int tipoPopUp;

    public NotificationOperationType operationType;

    public Notification() {
    }

    /**
     * Reads badge and popup keys from the same object, so whichever group the response lacks gets
     * empty strings and 0. None of the keys throw.
     */
    public void setNotificationJSON (JSONObject jsonNotification) {
        globo_notificacion = jsonNotification.optInt(kgloboNotificationJSON);
        globo_promos = jsonNotification.optInt(kgloboPromoJSON);

        textoPopUp = jsonNotification.optString(ktextoPopupsJSON);
        imagenPopUp = jsonNotification.optString(kimagenPopupsJSON);
        urlPopUp = jsonNotification.optString(kurlPopupsJSON);
        tipoPopUp = jsonNotification.optInt(ktipoPopupsJSON);
        id_notificacionPopUp = jsonNotification.optString(kidNotificacionPopupsJSON);
    }

    /**
     * Sends only the operation code; operationType must be set, or this throws.
     */
    public String getNotificationJSON () {
        String notificationJSON = "";
        notificationJSON = "{" +
                "\"" + koperationTypeNotificationJSON + "\":\"" + operationType.getValue() + "\"}";
        return notificationJSON;
    }

    /**
     * Operation codes 1 to 4 as presets. equals takes this type rather than Object, so it is only
     * an overload.
     */
    public static class NotificationOperationType {
        private int value;

        public static final NotificationOperationType RequestNotifications    = new NotificationOperationType(1);
        public static final NotificationOperationType CleanNotification      = new NotificationOperationType(2);
        public static final NotificationOperationType RequestPopUp    = new NotificationOperationType(3);
        public static final NotificationOperationType MarkPopUpAsRead    = new NotificationOperationType(4);

        public NotificationOperationType(int type) {
            value = type;
        }

        public NotificationOperationType(NotificationOperationType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(NotificationOperationType type) {
            return this.value == type.value;
        }
    }
}
