/*
 * Holds one in-app notification and converts it to and from JSON using the same eight keys in both
 * directions.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

public class AppNotification {

    public String notificationId;
    public String type;
    public String title;
    public String body;
    public String entityId;
    public String route;
    public boolean read;
    public String createdAt;

    /**
     * Missing keys become empty strings and read defaults to false, so after parsing no field is
     * null.
     */
    public static AppNotification fromJson(JSONObject o) {
        AppNotification n = new AppNotification();
        n.notificationId = o.optString("notificationId", "");
        n.type = o.optString("type", "");
        n.title = o.optString("title", "");
        n.body = o.optString("body", "");
        n.entityId = o.optString("entityId", "");
        n.route = o.optString("route", "");
        n.read = o.optBoolean("read", false);
        n.createdAt = o.optString("createdAt", "");
        return n;
    }

    /**
     * Any exception from put is caught, so a partly filled object can be returned, and fields that
     * are null are left out of the result by put.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("notificationId", notificationId);
            o.put("type", type);
            o.put("title", title);
            o.put("body", body);
            o.put("entityId", entityId);
            o.put("route", route);
            o.put("read", read);
            o.put("createdAt", createdAt);
        } catch (Exception ignored) {}
        return o;
    }
}
