/*
 * Parses one page of a user's ratings: the average, the total, a cursor for the next page, and
 * entries built one by one through Rating.fromJson.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Página de valoraciones de un usuario. */
public class RatingsPage {
    public String userId = "";
    public double average;
    public int total;
    public String nextCursor;
    /**
     * Final and created empty, so the list is never null, even when the source has no ratings
     * array.
     */
    public final List<Rating> ratings = new ArrayList<>();

    public static RatingsPage fromJson(JSONObject o) {
        RatingsPage page = new RatingsPage();
        page.userId = o.optString("userId", "");
        page.average = o.optDouble("average", 0);
        page.total = o.optInt("total", 0);
        // isNull is true both for a missing key and for JSON null, so either case leaves
        // nextCursor null.
        page.nextCursor = !o.isNull("nextCursor") ? o.optString("nextCursor", null) : null;
        JSONArray arr = o.optJSONArray("ratings");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                JSONObject item = arr.optJSONObject(i);
                if (item != null) {
                    page.ratings.add(Rating.fromJson(item));
                }
            }
        }
        return page;
    }
}
