/*
 * Checks with Robolectric that VerifyDialog reports a matching password as verified true, a wrong
 * one as verified false and Cancel as cancel, each followed by dismissed, and that it shows
 * nothing for an empty or over-long expected password. Each show call records callback events into
 * calls, and the test presses the dialog's buttons by label through host.
 */
package com.oppo.engineermode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerifyDialogTest {
    /**
     * Host's printed output goes to a null stream and is discarded.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The events are kept in arrival order, and the test compares the whole list, so both order
     * and count matter.
     */
    private final List<String> calls = new ArrayList<>();

    private void show(String expected) {
        new VerifyDialog(activity, expected).show(new VerifyDialog.VerifyCallback() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onVerified(boolean matched) {
                calls.add("verified " + matched);
            }

            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }
        });
        host.settle();
    }

    private EditText findEdit() {
        return find(host.dialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void onlyTheRightPasswordIsAccepted() {
        show("6776");
        findEdit().setText("6776");
        host.dialog("OK");
        // A matching password closes the dialog, so none is left showing.
        assertNull(host.dialog());
        show("6776");
        findEdit().setText("677");
        host.dialog("OK");
        show("6776");
        host.dialog("Cancel");
        // A wrong password gives verified false, not cancel, and each of the three outcomes is
        // followed by its own dismissed.
        assertEquals(List.of("verified true", "dismissed", "verified false", "dismissed", "cancel", "dismissed"), calls);

        // No dialog for an empty or over-long password.
        show("");
        // Eleven characters is over-long here.
        show("12345678901");
        assertNull(host.dialog());
        // Still six: the two rejected calls fire no callback at all, not even dismissed.
        assertEquals(6, calls.size());
    }
}
