/*
 * Callback reporting a disconnect attempt's code and error text.
 */
package com.dalraria.interfaces;

public interface DoWithDisconnectResult {
    void doWithDisconnectResult(int code, String error);
}
