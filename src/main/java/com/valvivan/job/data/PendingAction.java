/*
 * Records a queued client action with its type, JSON payload, creation time, status and error
 * code. Both constructors start the status at "pending".
 */
package com.valvivan.job.data;

public class PendingAction {
    public String clientActionId;
    public String actionType;
    public String payloadJson;
    public String createdAt;
    public String status;
    public String errorCode;

    public PendingAction() {
        status = "pending";
    }

    /**
     * Sets the four identifying fields and leaves errorCode null.
     */
    public PendingAction(String clientActionId, String actionType, String payloadJson, String createdAt) {
        this.clientActionId = clientActionId;
        this.actionType = actionType;
        this.payloadJson = payloadJson;
        this.createdAt = createdAt;
        this.status = "pending";
    }
}
