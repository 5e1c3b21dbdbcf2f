/*
 * Modal that renders an otpauth URI as a square QR bitmap sized from the given dialog width, with
 * a close icon that dismisses it.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalraria.util.QRCodeUtil;

public class OtpDialog extends Dialog {

    public OtpDialog(Context context, String otpUri, int dlgWidth) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_otp);

        ImageView imageView = findViewById(R.id.qrcode);
        // The bitmap is 20 px smaller than the dialog width, e.g. 918 gives an 898 by 898 image.
        int imageEdge = dlgWidth - 20;
        imageView.setImageBitmap(QRCodeUtil.createQRCodeBitmap(otpUri, imageEdge, imageEdge));

        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
