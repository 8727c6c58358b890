/*
 * Immutable snapshot of a user account, built from a JSON object by fromJson; every field is final
 * and public, so callers read the fields directly.
 */
package com.jalbetor.client;

import org.json.JSONObject;

public class UserProfile {

    public final int id;
    public final String email;
    public final String username;
    public final String avatarUrl;
    public final String authProvider;
    public final String registeredAt;
    public final boolean isBlocked;
    public final String blockReason;

    public UserProfile(int id, String email, String username,
                       String avatarUrl, String authProvider,
                       String registeredAt, boolean isBlocked,
                       String blockReason) {
        this.id = id;
        this.email = email;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.authProvider = authProvider;
        this.registeredAt = registeredAt;
        this.isBlocked = isBlocked;
        this.blockReason = blockReason;
    }

    /**
     * Missing keys fall back to defaults: id becomes 0, email and auth_provider become empty
     * strings, and is_blocked becomes false. Username, avatar_url, registered_at and block_reason
     * become null, so callers must null-check those four.
     */
    public static UserProfile fromJson(JSONObject obj) {
        return new UserProfile(
                obj.optInt("id"),
                obj.optString("email"),
                obj.optString("username", null),
                obj.optString("avatar_url", null),
                obj.optString("auth_provider"),
                obj.optString("registered_at", null),
                obj.optBoolean("is_blocked", false),
                obj.optString("block_reason", null)
        );
    }
}
