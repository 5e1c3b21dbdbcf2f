package com.dalraria;

import android.content.Context;
import android.widget.TextView;

/**
 * The stop or cancel confirmation of the main screen: the sign-out prompt with its own question.
 */
public class StopPromptDialog extends ExitPromptDialog {

    public StopPromptDialog(Context context) {
        super(context);
        // The title is replaced after the parent has built its layout, so prompt_title must be in
        // that layout.
        TextView title = findViewById(R.id.prompt_title);
        title.setText(R.string.stop_prompt);
    }

    /**
     * Read after dismiss: true when the user confirmed the stop.
     */
    public boolean isStop() {
        // The stop choice is the parent's exit flag, under another name.
        return isExit();
    }
}
