/*
 * Parses and writes one public comment, turning an empty or missing parent id into null. A
 * top-level comment is therefore told apart from a reply by a null parentId alone. fromJson and
 * toJson cover the author, text, date and parent fields, and neither reads or writes the entity
 * fields.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

/**
 * Comentario público.
 */
public class PublicComment {

    public String commentId;
    public String authorId;
    public String authorName;
    /** Miniatura del avatar del autor (perfil). */
    public String authorPhotoThumbUrl = "";
    public String authorRole;
    public String text;
    public String createdAt;
    public String parentId;
    public String entityType;
    public String entityId;
    public String entityTitle;

    public static PublicComment fromJson(JSONObject o) {
        PublicComment c = new PublicComment();
        // Every text field defaults to "" when its key is absent.
        c.commentId = o.optString("commentId", "");
        c.authorId = o.optString("authorId", "");
        c.authorName = o.optString("authorName", "");
        c.authorPhotoThumbUrl = o.optString("authorPhotoThumbUrl", "");
        c.authorRole = o.optString("authorRole", "");
        c.text = o.optString("text", "");
        c.createdAt = o.optString("createdAt", "");
        // The has/isNull check together with the empty test means that absent, JSON null and ""
        // all end up as null.
        c.parentId = o.has("parentId") && !o.isNull("parentId")
                ? o.optString("parentId", "") : null;
        if (c.parentId != null && c.parentId.isEmpty()) {
            c.parentId = null;
        }
        return c;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("commentId", commentId);
            o.put("authorId", authorId);
            o.put("authorName", authorName);
            o.put("authorPhotoThumbUrl", authorPhotoThumbUrl);
            o.put("authorRole", authorRole);
            o.put("text", text);
            o.put("createdAt", createdAt);
            // A top-level comment is written with an explicit JSON null parent, so fromJson reads
            // it back as null.
            o.put("parentId", parentId != null ? parentId : JSONObject.NULL);
        } catch (Exception ignored) {
        }
        return o;
    }
}
