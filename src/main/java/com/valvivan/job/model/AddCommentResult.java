/*
 * Parses the reply to adding a comment: the shared comment fields come from
 * PublicComment.fromJson, and the entity reference and the updated comment count come from the
 * same JSON object.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

public class AddCommentResult extends PublicComment {

    public String entityType;
    public String entityId;
    public int commentCount;

    /**
     * The base parser returns a plain PublicComment, so its fields are copied one by one into this
     * subclass instance.
     */
    public static AddCommentResult fromJson(JSONObject o) {
        AddCommentResult r = new AddCommentResult();
        PublicComment base = PublicComment.fromJson(o);
        r.commentId = base.commentId;
        r.authorId = base.authorId;
        r.authorName = base.authorName;
        r.authorRole = base.authorRole;
        r.text = base.text;
        r.createdAt = base.createdAt;
        r.parentId = base.parentId;
        r.entityType = o.optString("entityType", "");
        r.entityId = o.optString("entityId", "");
        r.commentCount = o.optInt("commentCount", 0);
        return r;
    }
}
