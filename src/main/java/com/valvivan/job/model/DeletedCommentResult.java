/*
 * Reads the reply to a comment deletion: deleted is false and commentId is empty unless the JSON
 * carries them.
 */
package com.valvivan.job.model;

import org.json.JSONObject;

public class DeletedCommentResult {

    public boolean deleted;
    public String commentId;

    public static DeletedCommentResult fromJson(JSONObject o) {
        DeletedCommentResult r = new DeletedCommentResult();
        r.deleted = o.optBoolean("deleted", false);
        r.commentId = o.optString("commentId", "");
        return r;
    }
}
