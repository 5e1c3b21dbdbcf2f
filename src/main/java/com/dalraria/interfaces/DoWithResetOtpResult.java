/*
 * Callback after an OTP reset, with a code and phone and email strings.
 */
package com.dalraria.interfaces;

public interface DoWithResetOtpResult {
    void afterReset(int code, String phonePrivacy, String phoneStr, String emailPrivacy, String emailStr);
}
