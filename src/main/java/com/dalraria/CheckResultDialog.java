/*
 * Shows the outcome of a diagnosis as two rows, network and orch. Each row gets a right or wrong
 * icon and matching text, chosen by its own boolean. At runtime the network row's START and END
 * constraints are replaced by a LEFT-to-LEFT link to the orch row, so both rows line up on their
 * left edge. The close button just dismisses, and the dialog returns no result to the caller.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * 诊断结果弹出窗
 */
public class CheckResultDialog extends Dialog {
    public CheckResultDialog(Context context, boolean isNetworkOk,
                            boolean isOrchOk) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_diagnosis_result);

        TextView networkText = findViewById(R.id.networkResult);
        TextView orchText = findViewById(R.id.orchResult);
        ImageView networkImage = findViewById(R.id.imageNetworkResult);
        ImageView orchImage = findViewById(R.id.imageOrchResult);

        ConstraintLayout layout = findViewById(R.id.diagnosis_layout);

        // isNetworkOk drives the network row and isOrchOk the orch row; each shows a right or
        // wrong icon with matching text.
        if (isNetworkOk) {
            networkImage.setImageResource(R.drawable.ic_right);
            networkText.setText(R.string.network_normal);
        } else {
            networkImage.setImageResource(R.drawable.ic_wrong);
            networkText.setText(R.string.network_abnormal);
        }

        if (isOrchOk) {
            orchImage.setImageResource(R.drawable.ic_right);
            orchText.setText(R.string.orch_connected);
        } else {
            orchImage.setImageResource(R.drawable.ic_wrong);
            orchText.setText(R.string.orch_not_connected);
        }

        //去掉layoutNetwork的水平约束，使其左侧与layoutOrch左侧对齐
        ConstraintSet set = new ConstraintSet();
        // clone copies the layout's current constraints, so applyTo writes them back with only
        // layoutNetwork's horizontal constraints changed.
        set.clone(layout);
        set.clear(R.id.layoutNetwork, ConstraintSet.START);
        set.clear(R.id.layoutNetwork, ConstraintSet.END);
        // With START and END cleared, this single LEFT link is the row's only horizontal anchor,
        // so the row is no longer centred.
        set.connect(R.id.layoutNetwork, ConstraintSet.LEFT, R.id.layoutOrch, ConstraintSet.LEFT);
        set.applyTo(layout);


        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
