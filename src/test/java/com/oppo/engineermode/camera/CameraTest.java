/*
 * Starts Camera with MMI extras and follows its gate: a privacy policy dialog, then a permission
 * request, then forwarding of mmi_action as an outside intent with selected extras. The cases
 * cover the extras that are copied, defaulted or dropped, and consent stored across a second
 * start. They also cover a plain denial that finishes the screen and a permanent denial that shows
 * a settings prompt listing the missing permissions.
 */
package com.oppo.engineermode.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * The extras are given as name=value strings, and Host.extras builds the start bundle from
     * them.
     */
    private void startCamera(String... extras) {
        host.start(Camera.class.getName(), Host.extras(Arrays.asList(extras)));
    }

    @Test
    public void forwardsTheMmiActionWithItsExtrasOnceConsentAndPermissionsAreGiven() {
        startCamera("mmi_action=com.example.TEST", "camera_type=3", "test_type=-1", "focus_distance=2");
        assertEquals("Privacy policy", shadowOf((AlertDialog) host.dialog()).getTitle().toString());

        host.dialog("Agree");
        // (true, false) grants the permissions; the later cases use (false, false) for a plain
        // denial and (false, true) for a permanent one.
        host.answerPermissions(true, false);

        assertNull(host.top());
        Intent forward = host.outside.get(host.outside.size() - 1);
        assertEquals("com.example.TEST", forward.getAction());
        // camera_mode was not given and arrives as 0, and test_type=-1 is not forwarded at all.
        // The -9 defaults only make an absent extra visible.
        assertEquals(0, forward.getIntExtra("camera_mode", -9));
        assertEquals(3, forward.getIntExtra("camera_type", -9));
        assertFalse(forward.hasExtra("test_type"));
        assertEquals(2, forward.getIntExtra("focus_distance", -9));
        // mmi_test is false when it was not given; the next case passes true and sees it
        // forwarded.
        assertFalse(forward.getBooleanExtra("mmi_test", true));
    }

    @Test
    public void focusDistanceIsLeftOutUnlessGivenAndConsentIsAskedOnlyOnce() {
        startCamera("mmi_action=com.example.TEST", "mmi_test=true");
        host.dialog("Agree");
        host.answerPermissions(true, false);
        Intent forward = host.outside.get(host.outside.size() - 1);
        assertFalse(forward.hasExtra("focus_distance"));
        assertTrue(forward.getBooleanExtra("mmi_test", false));

        // Consent is stored, so a second start goes straight on.
        startCamera("mmi_action=com.example.OTHER");
        assertNull(host.dialog());
        assertEquals("com.example.OTHER", host.outside.get(host.outside.size() - 1).getAction());
    }

    @Test
    public void declinedPermissionFinishesCamera() {
        startCamera("mmi_action=com.example.TEST");
        host.dialog("Agree");
        host.answerPermissions(false, false);
        assertNull(host.top());
        assertTrue(host.outside.isEmpty());
    }

    @Test
    public void permanentDenialShowsTheSettingsPromptWithTheMissingPermissions() {
        startCamera("mmi_action=com.example.TEST");
        host.dialog("Agree");
        // A permanent denial keeps the screen open behind the settings prompt, whose message names
        // all four permissions. Cancel then finishes it without forwarding anything.
        host.answerPermissions(false, true);
        assertNotNull(host.top());
        AlertDialog dialog = (AlertDialog) host.dialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Read storage, Write storage, Camera, Microphone"));

        host.dialog("Cancel");
        assertNull(host.top());
        assertTrue(host.outside.isEmpty());
    }
}
