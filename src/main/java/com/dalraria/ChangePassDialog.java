/*
 * Shows a modal prompt whose text is the string resource passed as msgId, with one confirm button
 * that only dismisses it. Touching outside the dialog does not close it, and callers act on the
 * dismissal through their own dismiss listener.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ChangePassDialog extends Dialog {
    /**
     * 显示ChangePass弹出窗
     *
     * @param context  上下文对象
     * @param msgId    提示文字的资源 id：SDWAN服务端或者端侧改密码
     */
    public ChangePassDialog(Context context, int msgId) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_changepass_prompt);

        TextView title = findViewById(R.id.prompt_title_text);
        title.setText(msgId);
        Button buttonSure = findViewById(R.id.btn_change_pass_sure);
        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
    }
}
