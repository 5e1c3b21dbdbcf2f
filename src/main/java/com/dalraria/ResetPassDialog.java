/*
 * Message dialog that shows the given string resource as its title; the confirm button and the
 * close icon both just dismiss it.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ResetPassDialog extends Dialog{

    public ResetPassDialog(Context context, int msgId) {
        super(context, R.style.custom_dialog);

        setContentView(R.layout.dlg_reset_pass);

        //title
        TextView textTitle = findViewById(R.id.prompt_title_text);
        textTitle.setText(msgId);

        //sure
        Button btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        //close
        ImageButton btnCancel = findViewById(R.id.image_close);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Touches outside do not close it; the back key still can, as setCancelable keeps its
        // default.
        setCanceledOnTouchOutside(false);
    }


}
