/*
 * Wraps an AlertDialog that holds one text field and an OK button, and leaves loading and saving
 * the text to a PromptCallback. setCallback must come before setItem, which forwards the item to
 * the callback. show fills the field from the callback, and OK passes the typed text back through
 * onPrompt. Cancelling closes the dialog without calling the callback.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.oppo.engineermode.camera.R;

public class PromptDialog {
    private AlertDialog dialog;
    private EditText input;
    private PromptCallback callback;

    public PromptDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.prompt_dialog, null);
        input = (EditText) view.findViewById(R.id.prompt);
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                confirmListener);
    }

    /**
     * On press OK button
     */
    private void onConfirm() {
        String text = input.getText().toString();

        if (null != callback) {
            callback.onPrompt(text);
        }
    }

    public void show() {
        // Returns early when the dialog is already open, so an edit in progress is not overwritten
        // by the callback's text.
        if (dialog.isShowing()) {
            return;
        }
        if (callback != null) {
            input.setText(callback.getText());
        }
        // Selecting all lets typed input replace the shown value directly.
        input.selectAll();
        dialog.show();
    }

    public void setTitle(int title) {
        dialog.setTitle(title);
    }

    public void setItem(AgingItem item) {
        this.callback.setItem(item);
    }

    public void setCallback(PromptCallback callback) {
        this.callback = callback;
    }

    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PromptDialog.this.onConfirm();
        }
    };
}
