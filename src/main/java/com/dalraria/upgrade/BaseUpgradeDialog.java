/*
 * Supplies the shared base dialog for the upgrade prompts and the static rule that decides whether
 * to show a new-version marker, a yellow dot and a popup. The decision uses a server-reported
 * version together with skip and postpone choices stored in preferences, which NormalUpgradeDialog
 * writes. Subclasses build their own content; this base only applies the custom style and asks for
 * a new layout when the window gains focus with a zero-size decor view. GetVersionCheckParam also
 * clears a shared first-check flag on every call.
 */
package com.dalraria.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dalraria.CustomApplication;
import com.dalraria.R;
import com.dalraria.interfaces.DoWithUpgradeDialogResult;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseUpgradeDialog extends Dialog {

    // Re-layout the dialog if its decor view came up with a zero size
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        if(hasFocus && window != null) {
            View decorView = window.getDecorView();
            LogUtil.d("layout Height:"+decorView.getHeight()+"Width:"+decorView.getWidth());
            if(decorView.getHeight()==0 || decorView.getWidth()==0){
                decorView.requestLayout();
                LogUtil.d("layout abnormality, re layout");
            }else{
                LogUtil.d("no issues with layout");
            } 
        }
    }

    /**
     * Only context reaches Dialog, together with the custom style; the other arguments are not
     * used here, and each subclass uses them itself.
     */
    public BaseUpgradeDialog(Context context, boolean isLogin, String releaseNote, String newVersion,
                             String downloadUrl, DoWithUpgradeDialogResult upgradeDialogResult) {
        super(context, R.style.custom_dialog);
    }

    /**
     * Returns three flags, and all stay false when newVersion is null. If newVersion matches the
     * skipped version and the upgrade is not forced, only ShowNewVersion is set. Otherwise the dot
     * is shown. Because every later step only ever sets PopupDlg to true, a forced upgrade always
     * yields a popup.
     */
    public static Map<String, Boolean> GetVersionCheckParam(String newVersion, boolean forceUpgrade) {
        Map<String, Boolean> showPopupDlg = new HashMap<>();
        showPopupDlg.put("PopupDlg", false);
        showPopupDlg.put("ShowYellowDot", false);
        showPopupDlg.put("ShowNewVersion", false);

        String lastLaterDate = PreferenceUtil.getValue("KEY_UPGRADE_LATER_DATE", "0");
        // yyyyMMdd strings sort in date order, so the compareTo below works as a day comparison.
        // The default "0" sorts below any such date, so a version that was never postponed counts
        // as postponed on an earlier day.
        String thisDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());
        String lastLaterVersion = PreferenceUtil.getValue("KEY_UPGRADE_LATER_VERSION", "");
        String lastSkipVersion = PreferenceUtil.getValue("KEY_SKIP_VERSION", "");
        // The flag is read and then cleared. Only the call that finds it true takes the
        // first-check branch; every later call takes the check-again branch until the flag is set
        // true elsewhere.
        boolean bIsFirstCheck = CustomApplication.firstCheck;
        CustomApplication.firstCheck = false;

        if (newVersion != null) {
            showPopupDlg.put("ShowNewVersion", true);
            if (!lastSkipVersion.isEmpty() && lastSkipVersion.equals(newVersion) && !forceUpgrade)
                LogUtil.d("other lastSkipVersion:" + lastSkipVersion + " newVersion:"+newVersion+" forceUpgrade:"+forceUpgrade);
            else {
                showPopupDlg.put("ShowYellowDot", true);
                if (forceUpgrade) {
                    LogUtil.d("force upgrade");
                    showPopupDlg.put("PopupDlg", true);
                }
                if (bIsFirstCheck) { //第一次檢查版本
                    LogUtil.d("First check, last version is "+lastLaterVersion+" new version is "+newVersion+" last date is "+lastLaterDate+" now is "+thisDate);
                    if (!lastLaterVersion.equals(newVersion)) { //沒有延後過這個版本, 需要彈出
                        showPopupDlg.put("PopupDlg", true);
                    }
                    else { //延後過這個版本，才要檢查上次延後的日期
                        if (thisDate.compareTo(lastLaterDate) > 0) { //上次延後不是今天, 需要彈出
                            showPopupDlg.put("PopupDlg", true);
                        }
                    }
                }
                else { //再次檢查
                    // Unlike the first check, this branch ignores the postpone date. A version
                    // postponed earlier therefore does not pop up again during this run unless the
                    // upgrade is forced.
                    LogUtil.d("check again, last version is "+lastLaterVersion+" new version is "+newVersion+" last date is "+lastLaterDate+" now is "+thisDate);
                    if (!lastLaterVersion.equals(newVersion)) { //沒有延後過這個版本需要彈出
                        showPopupDlg.put("PopupDlg", true);
                    }
                }
            }
        }
        return showPopupDlg;
    }
}
