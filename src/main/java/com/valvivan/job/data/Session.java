/*
 * Bundles a user id, role, status, display name, token, refresh token, expiry string and an isNew
 * flag in one mutable object.
 */
package com.valvivan.job.data;

public class Session {
    public String userId;
    public String role;
    public String status;
    public String displayName;
    public String token;
    public String refreshToken;
    public String expiresAt;
    public boolean isNew;

    public Session() {}

    /**
     * Leaves refreshToken and expiresAt null and isNew false.
     */
    public Session(String userId, String role, String status, String displayName, String token) {
        this.userId = userId;
        this.role = role;
        this.status = status;
        this.displayName = displayName;
        this.token = token;
    }
}
