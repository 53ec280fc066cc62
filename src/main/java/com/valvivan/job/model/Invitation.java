/*
 * Holds a company's invitation, optionally tied to an offer, and builds it from JSON. Display text
 * such as the company name, photo, offer title and message goes through normalizedText, while ids,
 * status and dates are read as they come.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

public class Invitation {
    public String invitationId;
    public String companyId;
    public String companyName;
    public String companyPhoto;
    public String offerId;
    public String offerTitle;
    public String offerStatus;
    public String message;
    public String createdAt;
    public boolean accepted;
    public String acceptedAt;

    /** Texto recortado; vacío si falta, es null o es la cadena "null". */
    private static String normalizedText(JSONObject o, String key) {
        // isNull is checked first so that a JSON null maps to an empty string. The literal check
        // below catches the same value arriving as text, e.g. "  null " becomes empty.
        if (o.isNull(key)) return "";
        String value = o.optString(key, "");
        if (value == null) return "";
        value = value.trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) return "";
        return value;
    }

    public static Invitation fromJson(JSONObject o) {
        Invitation iv = new Invitation();
        iv.invitationId  = o.optString("invitationId", "");
        iv.companyId     = o.optString("companyId", "");
        iv.companyName   = normalizedText(o, "companyName");
        iv.companyPhoto  = normalizedText(o, "companyPhoto");
        // offerId and acceptedAt default to null rather than empty when missing, and offerId is
        // also null for JSON null, so callers must test these two for null.
        iv.offerId       = o.isNull("offerId") ? null : o.optString("offerId", null);
        iv.offerTitle    = normalizedText(o, "offerTitle");
        iv.offerStatus   = o.optString("offerStatus", "");
        iv.message       = normalizedText(o, "message");
        iv.createdAt     = o.optString("createdAt", "");
        iv.accepted      = o.optBoolean("accepted", false);
        iv.acceptedAt    = o.optString("acceptedAt", null);
        return iv;
    }
}
