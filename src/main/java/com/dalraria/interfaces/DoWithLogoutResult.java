/*
 * Single-method callback, usable as a lambda, that receives one boolean result.
 */
package com.dalraria.interfaces;

public interface DoWithLogoutResult {
    void doWithLogoutResult(boolean result);
}
