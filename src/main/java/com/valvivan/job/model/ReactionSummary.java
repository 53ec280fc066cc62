/*
 * Holds the like, dislike and comment counts for one entity plus the current user's reaction, read
 * by fromJson and written by toJson under the same keys. myReaction stays null when the key is
 * missing or JSON null. toJson writes that case back as explicit JSON null, so a round trip keeps
 * it null.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

/**
 * Resumen de reacciones (like/dislike) y comentarios.
 */
public class ReactionSummary {

    public String entityType;
    public String entityId;
    public String myReaction;
    public int likeCount;
    public int dislikeCount;
    public int commentCount;

    public static ReactionSummary fromJson(JSONObject o) {
        ReactionSummary s = new ReactionSummary();
        s.entityType = o.optString("entityType", "");
        s.entityId = o.optString("entityId", "");
        s.myReaction = o.has("myReaction") && !o.isNull("myReaction")
                ? o.optString("myReaction") : null;
        s.likeCount = o.optInt("likeCount", 0);
        s.dislikeCount = o.optInt("dislikeCount", 0);
        s.commentCount = o.optInt("commentCount", 0);
        return s;
    }

    /**
     * Any put failure is ignored and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("entityType", entityType);
            o.put("entityId", entityId);
            o.put("myReaction", myReaction != null ? myReaction : JSONObject.NULL);
            o.put("likeCount", likeCount);
            o.put("dislikeCount", dislikeCount);
            o.put("commentCount", commentCount);
        } catch (Exception ignored) {
        }
        return o;
    }
}
