/*
 * Holds the user fields that search results need and reads them from org.json with empty-string
 * defaults.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

/** Minimal user record used by the search feature. */
public class SearchUser {
    public String userId = "";
    public String displayName = "";
    public String role = "";
    public String photoThumbUrl = "";

    public static SearchUser fromJson(JSONObject o) {
        SearchUser u = new SearchUser();
        // A null object yields a user whose fields are all empty rather than a failure.
        if (o == null) return u;
        u.userId = o.optString("userId", "");
        u.displayName = o.optString("displayName", "");
        u.role = o.optString("role", "");
        u.photoThumbUrl = o.optString("photoThumbUrl", "");
        return u;
    }
}
