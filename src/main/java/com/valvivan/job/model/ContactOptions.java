/*
 * Reads contact settings from JSON; each flag defaults to false and each text field to an empty
 * string when its key is absent.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

public class ContactOptions {

    public boolean whatsappEnabled;
    public boolean phoneEnabled;
    public String publicPhone;
    public boolean authorized;
    public String contactHours;

    public static ContactOptions fromJson(JSONObject o) {
        ContactOptions c = new ContactOptions();
        c.whatsappEnabled = o.optBoolean("whatsappEnabled", false);
        c.phoneEnabled = o.optBoolean("phoneEnabled", false);
        c.publicPhone = o.optString("publicPhone", "");
        c.authorized = o.optBoolean("authorized", false);
        c.contactHours = o.optString("contactHours", "");
        return c;
    }
}
