/*
 * Holds one star rating with its comment, author and related job, filled from JSON by fromJson.
 * Every String field starts as "", and fromJson keeps "" for missing keys, so none of them is null
 * after parsing. stars is 0 when the key is absent.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

/**
 * Valoración con estrellas y comentario.
 */
public class Rating {
    public String ratingId = "";
    public String applicationId = "";
    public int stars;
    public String comment = "";
    public String authorId = "";
    public String authorName = "";
    public String jobId = "";
    public String jobTitle = "";
    public String createdAt = "";

    public static Rating fromJson(JSONObject o) {
        Rating r = new Rating();
        r.ratingId = o.optString("ratingId", "");
        r.applicationId = o.optString("applicationId", "");
        r.stars = o.optInt("stars", 0);
        r.comment = o.optString("comment", "");
        r.authorId = o.optString("authorId", "");
        r.authorName = o.optString("authorName", "");
        r.jobId = o.optString("jobId", "");
        r.jobTitle = o.optString("jobTitle", "");
        r.createdAt = o.optString("createdAt", "");
        return r;
    }
}
