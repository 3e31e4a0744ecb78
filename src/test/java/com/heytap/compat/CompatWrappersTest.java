/*
 * Robolectric tests of the compat wrapper classes, run with native graphics. Each test first
 * drives a group of wrappers on the current SDK against shadowed framework services and checks
 * their results. It then lowers Build.VERSION.SDK_INT by reflection to check the fallback result
 * or the UnSupportedApiVersionException each wrapper gives on an older release. The @After hook
 * restores the real level after each test.
 */
package com.heytap.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.AudioManager;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.heytap.compat.app.usage.StorageStatsManagerNative;
import com.heytap.compat.app.usage.UsageStatsManagerNative;
import com.heytap.compat.app.usage.UsageStatsNative;
import com.heytap.compat.dalvik.system.VMRuntimeNative;
import com.heytap.compat.media.AudioSystemNative;
import com.heytap.compat.media.OplusHeifConverterNative;
import com.heytap.compat.nfc.cardemulation.ApduServiceInfoNative;
import com.heytap.compat.orms.OplusResourceManagerHelperNative;
import com.heytap.compat.orms.OplusResourceManagerNative;
import com.heytap.compat.orms.OplusResourceManagerUtilNative;
import com.heytap.compat.screenshot.OplusScreenshotManagerNative;
import com.heytap.compat.service.carrier.CarrierIdentifierNative;
import com.heytap.compat.splitscreen.OplusSplitScreenManagerNative;
import com.heytap.compat.telecom.PhoneAccountHandleNative;
import com.heytap.compat.telephony.MccTableNative;
import com.heytap.compat.telephony.PhoneNative;
import com.heytap.compat.telephony.PhoneNumberUtilsNative;
import com.heytap.compat.telephony.PhoneStateListenerNative;
import com.heytap.compat.util.PathParserNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.view.IWindowManagerNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Each wrapper group through its public calls, on the framework, and below its release. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompatWrappersTest {
    /**
     * This is captured at class load, before any test lowers the level, so restoreSdk has the real
     * value to write back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays a phone of an older release. */
    private static void sdk(int level) {
        // Rewrites the static SDK_INT field by reflection; only code that reads it after this call
        // sees the new level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @After
    public void restoreSdk() {
        sdk(SDK);
    }

    /**
     * The telephony shadow maps the account to subscription 7, and the subscription shadow places
     * subscription 7 in slot 1. On P both lookups give -1 instead of throwing.
     */
    @Test
    public void phoneAccountGivesItsSubscriptionAndSimSlot() {
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName(app, "Sim"), "sim2");
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(sim, 7);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        assertEquals(7, PhoneAccountHandleNative.getSubId(sim));
        assertEquals(1, PhoneAccountHandleNative.getSlotId(sim));

        sdk(Build.VERSION_CODES.P);
        assertEquals(-1, PhoneAccountHandleNative.getSubId(sim));
        assertEquals(-1, PhoneAccountHandleNative.getSlotId(sim));
    }

    @Test
    public void mccCountryLanguagePlusCodeNetworkModeAndListenerSubscription() throws Exception {
        assertEquals("cn", MccTableNative.countryCodeForMcc(460));
        assertEquals("de", MccTableNative.defaultLanguageForMcc(262));
        assertNull(MccTableNative.defaultLanguageForMcc(999));
        TelephonyManager telephony = TelephonyManager.getDefault();
        shadowOf(telephony).setNetworkCountryIso("us");
        shadowOf(telephony).setSimCountryIso("us");
        assertEquals("0118613800138000", PhoneNumberUtilsNative.cdmaCheckAndProcessPlusCode("+8613800138000"));
        assertEquals(0, PhoneNative.PREFERRED_NT_MODE); // WCDMA preferred: the phone sets no default
        PhoneStateListener listener = new PhoneStateListener();
        // The subscription id is stored on the listener and read back unchanged.
        PhoneStateListenerNative.setSubId(listener, 5);
        assertEquals(5, PhoneStateListenerNative.getSubId(listener));

        sdk(Build.VERSION_CODES.Q); // through the vendor wrappers
        assertEquals("jp", MccTableNative.countryCodeForMcc(440));
        // For a "+1" number under the same country, only the "+" is dropped, leaving
        // "12025550123".
        assertEquals("12025550123", PhoneNumberUtilsNative.cdmaCheckAndProcessPlusCode("+12025550123"));
        // At Q the MCC and plus-code calls still work, while the listener's subscription id
        // throws; at P even the MCC lookup throws.
        assertThrows(UnSupportedApiVersionException.class, () -> PhoneStateListenerNative.getSubId(listener));
        sdk(Build.VERSION_CODES.P);
        assertThrows(UnSupportedApiVersionException.class, () -> MccTableNative.countryCodeForMcc(460));
    }

    @Test
    public void pathDataBecomesAPath() throws Exception {
        RectF bounds = new RectF();
        // The path runs from (0,0) to (10,0) to (10,20), so its exact bounds are 0, 0, 10, 20.
        PathParserNative.createPathFromPathData("M0,0 L10,0 L10,20 Z").computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 10, 20), bounds);

        sdk(Build.VERSION_CODES.P);
        // Here the message is checked on the exception itself, unlike the resource manager and
        // audio checks, which read it from the cause.
        assertEquals("not supported before Q", assertThrows(UnSupportedApiVersionException.class,
                () -> PathParserNative.createPathFromPathData("M0,0")).getMessage());
    }

    @Test
    public void resourceManagerKeepsSceneActionAndPerformanceData() throws Exception {
        OplusResourceManagerNative orms = OplusResourceManagerNative.getInstance();
        assertTrue(orms.isOrmsOK());
        orms.ormsSetScene(OplusResourceManagerHelperNative.SCENE_CAMERA, "cam");
        orms.ormsSetAction(OplusResourceManagerHelperNative.ACTION_LAUNCH, OplusResourceManagerHelperNative.TIME_LAUNCH);
        orms.ormsSetNotification(1, 2);
        orms.ormsSetNotification(1, 2, 3L, 4, 5, 6);
        // Scene performance data, and performance data whose last argument is -1, both give -1.
        // The same call with 10 gives 0 and turns high-performance mode to "1", and clearing gives
        // 0 and turns it back to "0".
        assertEquals(-1, orms.ormsSetScenePerfData(OplusResourceManagerHelperNative.SCENE_CAMERA));
        assertEquals(-1, orms.ormsSetPerfData(1, 2, 3, 4, 5, 6, 7, 8, 9, -1));
        assertEquals(0, orms.ormsSetPerfData(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        assertEquals("1", orms.ormsGetHighPerfModeState());
        // The state string reflects the scene and package set above, the launch action, and two
        // notifications, one for each ormsSetNotification call.
        assertTrue(OplusResourceManagerUtilNative.getInstance().ormsGetPMState()
                .startsWith("scene=2 package=cam action=13 display=0 notifications=2"));
        assertEquals(0, orms.ormsClrPerfData());
        assertEquals("0", orms.ormsGetHighPerfModeState());

        sdk(Build.VERSION_CODES.P);
        assertEquals("Not supported before Q", assertThrows(UnSupportedApiVersionException.class,
                orms::isOrmsOK).getCause().getMessage());
    }

    @Test
    public void storageAndUsageStatsOfAPackage() throws Exception {
        UserHandle user = Process.myUserHandle();
        UUID uuid = StorageManager.UUID_DEFAULT;
        StorageStats stats = new StorageStats();
        stats.codeBytes = 4096;
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(uuid, "cam", user, stats);
        // The stats hold codeBytes of 4096, and getAppBytes reports 4096. A package with no stats
        // added throws NameNotFoundException.
        assertEquals(4096, StorageStatsManagerNative.queryStatsForPackage(uuid, "cam", user).getAppBytes());
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> StorageStatsManagerNative.queryStatsForPackage(uuid, "none", user));
        UsageStats usage = UsageStatsBuilder.newBuilder().setPackageName("cam").setFirstTimeStamp(1000)
                .setLastTimeStamp(2000).build();
        usage.mAppLaunchCount = 3;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, usage);
        // The query window 0–3000 covers the stats' span of 1000–2000, so the first result is the
        // added entry with three launches.
        List<UsageStats> found = UsageStatsManagerNative.queryUsageStats(app, UsageStatsManager.INTERVAL_DAILY, 0, 3000);
        assertEquals(3, UsageStatsNative.getAppLaunchCount(found.get(0)));

        sdk(Build.VERSION_CODES.Q); // the app's own StorageStatsManager
        assertEquals(4096, StorageStatsManagerNative.queryStatsForPackage(uuid, "cam", user).getAppBytes());
        assertThrows(UnSupportedApiVersionException.class,
                () -> UsageStatsManagerNative.queryUsageStats(app, UsageStatsManager.INTERVAL_DAILY, 0, 3000));
        sdk(Build.VERSION_CODES.O);
        // At O even the storage query throws.
        assertThrows(UnSupportedApiVersionException.class,
                () -> StorageStatsManagerNative.queryStatsForPackage(uuid, "cam", user));
    }

    @Test
    public void audioSystemAndHeifToJpeg() throws Exception {
        // No music is playing in the shadowed audio system, and setParameters reports 0.
        assertFalse(AudioSystemNative.isStreamActive(AudioManager.STREAM_MUSIC, 0));
        assertEquals(0, AudioSystemNative.setParameters("camera_test=on"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // 64x48 HEIF (made with heif-enc): the left half #E02020, the right half #2040E0.
        assertTrue(OplusHeifConverterNative.convertHeifToJpegFromStream(
                getClass().getResourceAsStream("two_colours.heic"), 90, jpeg));
        Bitmap out = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertEquals(64, out.getWidth());
        assertEquals(48, out.getHeight());
        // A JPEG stream opens with FF D8, so checking the second byte confirms JPEG output.
        assertEquals((byte) 0xD8, jpeg.toByteArray()[1]);
        // Samples x=8 in the left half and x=56 in the right half on row 24. Each channel, at
        // shifts 0, 8 and 16, must be within 24 of the source colour, which allows for JPEG loss.
        for (int[] half : new int[][] {{8, 0xE02020}, {56, 0x2040E0}}) {
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(half[1] >> shift & 0xFF, out.getPixel(half[0], 24) >> shift & 0xFF, 24);
            }
        }
        File broken = File.createTempFile("broken", ".heic");
        try (FileOutputStream file = new FileOutputStream(broken)) {
            file.write(new byte[] {1, 2, 3});
        }
        // A three-byte file is not a valid HEIF, so the conversion reports false instead of
        // throwing.
        assertFalse(OplusHeifConverterNative.convertHeifToJpegFromPath(broken.getPath(), 90, new ByteArrayOutputStream()));

        sdk(Build.VERSION_CODES.Q);
        assertEquals("Not supported before R", assertThrows(UnSupportedApiVersionException.class,
                () -> AudioSystemNative.setParameters("a=b")).getCause().getMessage());
        sdk(Build.VERSION_CODES.P);
        assertThrows(UnSupportedApiVersionException.class,
                () -> OplusHeifConverterNative.convertHeifToJpegFromPath(broken.getPath(), 90, jpeg));
    }

    @Test
    public void screenshotSplitScreenAndDensityOfTheTopWindow() throws Exception {
        // With no activity started there is no top app to split; once an activity is set up, the
        // call succeeds.
        assertFalse(OplusSplitScreenManagerNative.splitScreenForTopApp(0)); // nothing on screen
        Activity top = Robolectric.setupActivity(Activity.class);
        assertTrue(OplusSplitScreenManagerNative.splitScreenForTopApp(0));
        OplusScreenshotManagerNative.takeScreenshot(new Bundle());
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots").listFiles();
        // The screenshot lands as the single file in Pictures/Screenshots, and its width equals
        // the decor view's width.
        assertEquals(1, shots.length);
        try (FileInputStream shot = new FileInputStream(shots[0])) {
            assertEquals(top.getWindow().getDecorView().getWidth(), BitmapFactory.decodeStream(shot).getWidth());
        }
        int density = top.getResources().getDisplayMetrics().densityDpi;
        // Doubling the forced density shows up in the activity's display metrics; the original
        // density is then set back before the next check.
        IWindowManagerNative.setForcedDisplayDensityForUser(Display.DEFAULT_DISPLAY, density * 2, 0);
        assertEquals(density * 2, top.getResources().getDisplayMetrics().densityDpi);
        IWindowManagerNative.setForcedDisplayDensityForUser(Display.DEFAULT_DISPLAY, density, 0);
        // Robolectric's wallpaper service fails to load on SDK 35: the call fails, and the wrapper says null.
        assertNull(IWindowManagerNative.screenshotWallpaper());

        sdk(Build.VERSION_CODES.Q);
        // At Q, takeScreenshot throws even when given a null bundle.
        assertThrows(UnSupportedApiVersionException.class, () -> OplusScreenshotManagerNative.takeScreenshot(null));
    }

    @Test
    public void nfcServiceCarrierIdAndRuntime() {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "pay";
        resolve.serviceInfo.name = "pay.Hce";
        ArrayList<AidGroup> groups = new ArrayList<>(Collections.singletonList(
                new AidGroup(Collections.singletonList("A0000000031010"), CardEmulation.CATEGORY_PAYMENT)));
        // The service has one AID group in the payment category, so it counts as enabled for
        // payment but not for "other".
        ApduServiceInfo service = new ApduServiceInfo(resolve, true, "Pay", groups, new ArrayList<>(), false, 0, 0,
                null, null, null);
        assertTrue(ApduServiceInfoNative.isServiceEnabled(service, CardEmulation.CATEGORY_PAYMENT));
        assertFalse(ApduServiceInfoNative.isServiceEnabled(service, CardEmulation.CATEGORY_OTHER));
        // This framework's CarrierIdentifier has no constructor that takes the PLMN.
        assertThrows(UnSupportedApiVersionException.class, () -> CarrierIdentifierNative.newInstance(
                "460", "00", "spn", "46000123", null, null, "46000", 1, 1));
        // The runtime shadow is set to arm64 and 64-bit, and both values come back through the
        // wrapper.
        ShadowVMRuntime.setCurrentInstructionSet("arm64");
        ShadowVMRuntime.setIs64Bit(true);
        assertEquals("arm64", VMRuntimeNative.getCurrentInstructionSet());
        assertTrue(VMRuntimeNative.getRuntime().is64Bit());

        sdk(Build.VERSION_CODES.P); // the framework's VMRuntime itself
        ShadowVMRuntime.setIs64Bit(false);
        // At P the 64-bit check follows the shadow's new false value, and the NFC wrapper throws.
        assertFalse(VMRuntimeNative.getRuntime().is64Bit());
        assertThrows(UnSupportedApiVersionException.class,
                () -> ApduServiceInfoNative.isServiceEnabled(service, CardEmulation.CATEGORY_PAYMENT));
        sdk(Build.VERSION_CODES.KITKAT);
        // At KITKAT both runtime calls give null instead of throwing.
        assertNull(VMRuntimeNative.getRuntime());
        assertNull(VMRuntimeNative.getCurrentInstructionSet());
    }
}
