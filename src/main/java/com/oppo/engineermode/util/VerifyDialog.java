/*
 * Shows a modal password prompt and reports the outcome through VerifyCallback. show builds a
 * fresh AlertDialog on each call, with a phone-keypad EditText, and compares the entered text with
 * expectedPassword when OK is pressed. Each button reports its own callback and then dismisses the
 * dialog. That dismissal triggers onDismissed, so onCancel or onVerified comes before onDismissed.
 */
package com.oppo.engineermode.util;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class VerifyDialog {
    private Context context = null;
    private String expectedPassword;
    private String title;

    public VerifyDialog(Context context, String expectedPassword) {
        this.context = context;
        this.expectedPassword = expectedPassword;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show(final VerifyCallback callback) {
        // Without a context no dialog can be built, so show returns and no callback runs.
        if (context == null) {
            return;
        }
        // Input is capped at 10 characters below, so a longer expected password could never match;
        // in that case, or when the password is empty, show returns without any callback.
        if (TextUtils.isEmpty(expectedPassword) || (expectedPassword.length()) > 10) {
            return;
        }
        final EditText text = new EditText(context);
        // Keeps autofill services from filling in or saving the typed password.
        text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        text.setInputType(InputType.TYPE_CLASS_PHONE);
        text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)});
        String defTitle = "Confirm";

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context)
                .setCancelable(false) // 设置禁用返回键
                .setTitle(title == null ? defTitle : title)
                .setIcon(android.R.drawable.sym_def_app_icon).setView(text)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Log.i("ShowVerifyDialog", "dialog cancel");
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The match is an exact, case-sensitive string comparison with no
                        // trimming, so for example a trailing space makes it fail.
                        if (text.getText().toString().equals(expectedPassword)) {
                            if (callback != null) {
                                callback.onVerified(true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onVerified(false);
                            }
                        }
                        dialog.dismiss();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i("ShowVerifyDialog", "dismiss");
                        if (callback != null) {
                            callback.onDismissed();
                        }
                    }
                });

        AlertDialog dialog = mDialogBuilder.create();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // FLAG_SHOW_WHEN_LOCKED is added only when the keyguard is both secure and locked, which
        // lets the dialog appear above the lock screen; otherwise the dialog shows normally.
        if ((km != null)
                && (km.isKeyguardSecure() && km
                .isKeyguardLocked())) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        dialog.show();
    }

    public interface VerifyCallback {
        //cancel eq. click cancel button
        void onCancel();

        void onVerified(boolean matched);

        //called whenever the dialog is dismissed, eq. after clicking either button.
        void onDismissed();
    }
}
