/*
 * A non-cancelable-by-code instruction dialog using the custom dialog style; its close image
 * button dismisses it.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

public class BindInstruDialog extends Dialog {
    public BindInstruDialog(Context context) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_bind_instru);

        ImageButton imageButton = findViewById(R.id.image_close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
