/*
 * Displays a recovery code and records whether the dialog was closed through the copy button. The
 * dialog copies nothing itself; a caller reads isCopyItem after dismissal to act on it.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class OtpSaveCodeDialog extends Dialog {

    /**
     * Set only by the copy button; closing with the close icon or any other dismissal leaves it
     * false.
     */
    private boolean copyItem;

    public OtpSaveCodeDialog(Context context, String recoverCode) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_save_otp_code);

        TextView tvRecoverCode = findViewById(R.id.recover_code);
        tvRecoverCode.setText(recoverCode);

        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        Button btnCopy = findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                copyItem = true;
            }
        });

    }

    public boolean isCopyItem() {
        return copyItem;
    }
}
