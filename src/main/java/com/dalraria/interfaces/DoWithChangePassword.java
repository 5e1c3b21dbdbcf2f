/*
 * Callback showing a password change result by code and status.
 */
package com.dalraria.interfaces;

public interface DoWithChangePassword {
    void showResult(int code, String status);
}
