/*
 * Parses one page of public comments for an entity, turning each element of the comments array
 * into a PublicComment and reading the page total and the cursor for the following page.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Página de comentarios públicos. */
public class CommentsPage {

    public List<PublicComment> comments = new ArrayList<>();
    public int total;
    /** Cursor de paginación; null si no viene. */
    public String nextCursor;
    public String entityType;
    public String entityId;

    public static CommentsPage fromJson(JSONObject o) {
        CommentsPage p = new CommentsPage();
        p.entityType = o.optString("entityType", "");
        p.entityId = o.optString("entityId", "");
        // A missing comments key, or one that is not an array, leaves the list empty.
        JSONArray arr = o.optJSONArray("comments");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject co = arr.optJSONObject(i);
                p.comments.add(PublicComment.fromJson(co));
            }
        }
        // Without a total key, total falls back to the number of comments parsed, e.g. 3 comments
        // give 3.
        p.total = o.optInt("total", p.comments.size());
        p.nextCursor = o.has("nextCursor") && !o.isNull("nextCursor")
                ? o.optString("nextCursor") : null;
        return p;
    }
}
