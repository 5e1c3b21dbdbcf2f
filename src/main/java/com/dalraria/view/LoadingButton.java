package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dalraria.R;

/**
 * A button that shows a busy text between startLoading and stopLoading; callers read isLoading to
 * ignore taps meanwhile.
 */
public class LoadingButton extends AppCompatButton {
    private boolean loading;
    private CharSequence label;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        // Guarded so a second call does not save the busy text as the label and restore it later.
        if (!loading) {
            loading = true;
            label = getText();
            setText(R.string.loading);
        }
    }

    public void stopLoading() {
        // Without an earlier startLoading there is no saved label, so this does nothing.
        if (loading) {
            loading = false;
            setText(label);
        }
    }

    public boolean isLoading() {
        return loading;
    }
}
