/*
 * Shows the user name and this device's serial number from DeviceUtil.getSn in a dialog that the
 * back key cannot close. The confirm button sets copyItem before dismissing. Cancel and the close
 * image only dismiss, so copyItem tells which way the dialog was closed.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.util.DeviceUtil;

public class BindPromptDialog extends Dialog {
    /**
     * Starts false and is set true only by the confirm button; it is never reset, so a reused
     * dialog keeps true.
     */
    public boolean copyItem;

    public BindPromptDialog(Context context, String userName) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_bind_show);

        TextView textViewUserName = findViewById(R.id.usernameInfo);
        TextView textViewDevice = findViewById(R.id.deviceIdInfo);
        Button btnConfirm = findViewById(R.id.btnConfirmCopy);
        Button btnCancel = findViewById(R.id.btnCancel);
        ImageButton imageButton = findViewById(R.id.image_close);

        String userNameStr = context.getString(R.string.username) + ':' + userName;
        textViewUserName.setText(userNameStr);
        // Each label is built as its string resource, a colon, then the value, with no space.
        String deviceId = DeviceUtil.getSn(context);
        String deviceIdStr = context.getString(R.string.device_id) + ':' + deviceId;
        textViewDevice.setText(deviceIdStr);

        //Only the buttons close this dialog
        setCancelable(false);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyItem = true;
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
