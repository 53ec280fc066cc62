/*
 * Reads the reply the server sends after a rating is posted: the stored rating's ids and stars,
 * plus the recipient's new average and total. Missing keys give "" for text and 0 for numbers, so
 * a zero total can also mean the value was absent.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

/** Respuesta al publicar una valoración. */
public class RatingSubmission {
    public String ratingId = "";
    public String applicationId = "";
    public int stars;
    public String recipientId = "";
    public double average;
    public int total;

    public static RatingSubmission fromJson(JSONObject o) {
        RatingSubmission s = new RatingSubmission();
        s.ratingId = o.optString("ratingId", "");
        s.applicationId = o.optString("applicationId", "");
        s.stars = o.optInt("stars", 0);
        s.recipientId = o.optString("recipientId", "");
        s.average = o.optDouble("average", 0);
        s.total = o.optInt("total", 0);
        return s;
    }
}
