package com.dalraria.upgrade;

import android.content.Context;

import com.dalraria.interfaces.DoWithUpgradeDialogResult;

public class UpgradeDialogFactory {
    public static BaseUpgradeDialog get(Context context, boolean isLogin, boolean forceUpgrade, String releaseNote, String newVersion,
                                        String downloadUrl, DoWithUpgradeDialogResult upgradeDialogResult) {
        // The normal dialog always gets a null callback, so upgradeDialogResult is only ever used by
        // the forced dialog.
        if(!forceUpgrade)
            return new NormalUpgradeDialog(context, isLogin, releaseNote, newVersion, downloadUrl, null);
        else
            return new ForceUpgradeDialog(context, isLogin, releaseNote, newVersion, downloadUrl, upgradeDialogResult);
    }
}
