/*
 * Builds a non-cancelable, centred dialog that shows the given text. The close icon and the
 * confirm button each set isExit and dismiss, so callers can read isExit() after dismissal to tell
 * a button close from any other dismissal.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 版本过低，需要升级app的提示弹窗
 */
public class VersionLowDialog extends Dialog {
    /**
     * Stays false until either button is pressed, and is never reset afterwards.
     */
    private boolean isExit;

    public VersionLowDialog(Context context,String content) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_version_low);
        TextView textContent = findViewById(R.id.vl_prompt_title);
        textContent.setText(content);

        ImageButton btnClose = findViewById(R.id.vl_image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isExit = true;
                dismiss();
            }
        });
        Button btnYes = findViewById(R.id.vl_btn_sure);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isExit = true;
                dismiss(); //直接关闭弹窗
            }
        });
        //window 窗口大小设置

        Window wnd = getWindow();
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        wnd.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = wnd.getAttributes();
        // The width is 85% of the screen, for example 1080 px gives 918 px; the height follows the
        // content.
        params.width = (int) (m.widthPixels * 0.85);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wnd.setAttributes(params);
        // The back key and outside touches do not close it, so the two buttons or code are the
        // only way out.
        setCancelable(false);
    }

    public boolean isExit() {
        return isExit;
    }
}
