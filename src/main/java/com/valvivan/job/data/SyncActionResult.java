/*
 * Holds the server's outcome for one client sync action, keyed by clientActionId; isApplied treats
 * both "applied" and "already_applied" as done.
 */
package com.valvivan.job.data;

public class SyncActionResult {
    public String clientActionId;
    public String result;
    public String errorCode;

    public SyncActionResult() {
    }

    public SyncActionResult(String clientActionId, String result, String errorCode) {
        this.clientActionId = clientActionId;
        this.result = result;
        this.errorCode = errorCode;
    }

    public boolean isApplied() {
        return "applied".equals(result) || "already_applied".equals(result);
    }
}
