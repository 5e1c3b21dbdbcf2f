/*
 * Single-method callback from an upgrade dialog that cancels a continue request.
 */
package com.dalraria.interfaces;

public interface DoWithUpgradeDialogResult {
    void cancelContinueRequestInter();
}
