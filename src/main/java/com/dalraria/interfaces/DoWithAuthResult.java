/*
 * Callback for login outcomes, for password change requests, and for a client below the minimum
 * version.
 */
package com.dalraria.interfaces;

import com.dalraria.enums.AuthStep;

public interface DoWithAuthResult {
    void doWithAuthResult(AuthStep step, int code, String error, String customerId, String authUrl, String secret, String userId, String id);
    void doWithChangePassword(boolean needToSet);
    void doWithClientVersionLow(String minClientVersion);
}
