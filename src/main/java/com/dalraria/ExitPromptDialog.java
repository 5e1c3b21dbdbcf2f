/*
 * Asks the user to confirm stopping the service. The close and cancel buttons only dismiss, while
 * the sure button sets isExit before dismissing. A caller therefore reads isExit() once the dialog
 * is dismissed to tell a confirmation from a cancel. On screens 320 pixels tall or less, the two
 * buttons and the title are made smaller.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ExitPromptDialog extends Dialog {
    /**
     * Stays false until the sure button is pressed, and nothing resets it afterwards.
     */
    private boolean isExit;

    /**
     * 显示停止服务提示弹出窗
     *
     * @param context  上下文对象
     */
    public ExitPromptDialog(Context context) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_stop_prompt);

        TextView title = findViewById(R.id.prompt_title);
        title.setText(context.getResources().getString(R.string.exit_prompt));
        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExit = true;
                dismiss();
            }
        });

        //适配分辨率比较小的机型
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int ldpi = 320;
        // On a 240 by 320 screen, for example, each button becomes 240 / 4 = 60 pixels wide and 60
        // / 3 = 20 pixels tall.
        if (dm.heightPixels <= ldpi){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)btnCancel.getLayoutParams();
            params.width = dm.widthPixels / 4;
            params.height = params.width / 3;
            btnCancel.requestLayout();
            params = (ConstraintLayout.LayoutParams)btnSure.getLayoutParams();
            params.width = dm.widthPixels / 4;
            params.height = params.width / 3;
            btnSure.requestLayout();

            // The title is made two pixels smaller.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() - 2);
        }
    }

    public boolean isExit() {
        return isExit;
    }
}
