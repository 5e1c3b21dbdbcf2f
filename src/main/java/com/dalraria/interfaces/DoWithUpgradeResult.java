/*
 * Callback showing an upgrade dialog with title, message, app link, force flags and login
 * parameters.
 */
package com.dalraria.interfaces;

import com.dalraria.param.ValidateUserParam;

public interface DoWithUpgradeResult {
    void showDlg(boolean isAllowCanceled, String title, String message, String appUrl, boolean isForce, ValidateUserParam validateUserParam);
}
