/*
 * Receives integer commands through a bound binder interface and turns each into one of three
 * effects: starting the Camera test activity with an explicit intent, sending a broadcast limited
 * to this package to a test that is already running, or reading a stored test result into the
 * reply. onCreate builds the RemoteCallbackList and onDestroy kills it, and dispatchCommand and
 * registerCallback both use it, so they work only while the service exists. Unless a step throws,
 * each command the switch recognizes ends the same way. The reply bundle, tagged with the command
 * code and SUCCESS, goes to every registered callback, not only to the sender. A test is usually
 * driven as a sequence of codes: one opens it, some step it, one reads its result and one closes
 * it.
 */
package com.oppo.engineermode.camera.mmitest;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.Camera;
import com.oppo.engineermode.camera.aesynctest.CameraAeSyncTest;
import com.oppo.engineermode.camera.aftersaledualtest.CameraAfterSaleCalibrationTest;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.dualtest.CameraDualCalibrationTest;
import com.oppo.engineermode.camera.dualtest.CameraDualVerificationTest;
import com.oppo.engineermode.camera.dualtest.CameraFrontDualVerificationTest;
import com.oppo.engineermode.camera.flashlighttest.CameraRearSingleFlashlightTest;
import com.oppo.engineermode.camera.frontflashtest.CameraFrontFlashTest;
import com.oppo.engineermode.camera.laserfocustest.CameraLaserFocusTest;
import com.oppo.engineermode.camera.manualtest.FlashLightCalibrate;
import com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTest;
import com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTestPlanPreview;
import com.oppo.engineermode.camera.oistest.CameraOisCalibrate;
import com.oppo.engineermode.camera.oistest.CameraOisNoiseTest;
import com.oppo.engineermode.camera.oistest.CameraOisSuppressionRatioTest;
import com.oppo.engineermode.camera.oistest.CameraOisVibrateCalibrate;
import com.oppo.engineermode.camera.sfr.CameraSfrTest;
import com.oppo.engineermode.camera.stateverify.CameraStateVerifyUtils;
import com.oppo.engineermode.camera.toftest.ApertureTest;
import com.oppo.engineermode.camera.toftest.TOFCalibrationTest;
import com.oppo.engineermode.camera.toftest.TOFDepthCalibrationTest;
import com.oppo.engineermode.camera.toftest.TOFTest;
import com.oppo.engineermode.camera.toftest.TOFVerificationTest;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.mmi.AutoTestResultCallback;
import com.oppo.engineermode.mmi.AutoTestService;
import com.oppo.engineermode.mmi.parcel.PayloadEncoder;

/**
 * A bound service whose client interface is the binder field below. onStartCommand only returns,
 * so a client that merely starts the service has no way to send commands. Commands run on binder
 * threads, and calls from several clients can overlap up to the synchronized callback loop.
 */
public class CameraAutoTestServer extends Service {

    private static final String LOG_TAG = "CameraAutoTestServer";

    /**
     * Created in onCreate and set back to null in onDestroy. dispatchCommand and registerCallback
     * dereference it without a check, so they rely on being called only between those two points.
     */
    private RemoteCallbackList<AutoTestResultCallback> callbacks = null;

    /**
     * Created once with the service instance and returned by every onBind call, so all bound
     * clients share one stub and one callback list. As an anonymous inner class it reaches the
     * service through CameraAutoTestServer.this for getApplicationContext, and implicitly for
     * getPackageName, startActivity and sendBroadcast.
     */
    private final AutoTestService.AutoTestServiceStub binder = new AutoTestService.AutoTestServiceStub() {
        // Handles one command in two phases. The switch only records what to do: it sets action,
        // the launch extras and onActivity, or it writes result bytes into response. After the
        // switch, a non-null action becomes an activity start or a broadcast, SUCCESS is added,
        // and the same response goes to every registered callback. Codes without a case return at
        // default before any of that, so the sender gets no callback for them. Example: 110 sets
        // only action and clears onActivity, so it becomes a SHUTTER broadcast followed by a reply
        // holding CMD_TYPE 110 and SUCCESS.
        @Override
        public void dispatchCommand(int i, Bundle bundle) {
            // Built fresh for each call and shared by every branch. Result cases add RESPONSE
            // here, and the callback loop sends this same object. Because every callback gets
            // every reply, CMD_TYPE is what lets a callback match a reply to its command.
            Bundle response = new Bundle();
            response.putInt("CMD_TYPE", i);
            // The code is logged in hex, so command 110 appears as 6e; search the logs in that
            // form, not in decimal.
            CameraLog.debug(LOG_TAG, "handleCommand cmd: " + Integer.toHexString(i));
            // Stays null for the result, check and playVideo cases; only a non-null action
            // produces an intent after the switch.
            String action = null;

            // -1 means no extra. After the switch each of these values is attached only when it
            // differs from -1, so a camera type lookup that itself returns -1 leaves camera_type
            // off the intent rather than sending -1.
            int cameraTypeExtraValue = -1;
            // Unlike the other three values, this one starts at 1 rather than -1, so every
            // activity launch carries camera_mode: 1 unless a case sets 2.
            int cameraModeExtraValue = 1;
            int testTypeExtraValue = -1;
            int focusDistanceTypeExtraValue = -1;

            // True by default, so any case that sets an action without clearing this starts the
            // Camera activity. Broadcast cases clear it. Result cases leave it true, but action
            // stays null, so nothing is started.
            boolean onActivity = true;
            // Each case does exactly one of three things: it sets a broadcast action, sets an
            // activity action with optional extras, or fills or acts on the response. No case both
            // launches a test and reads its result. Case labels must stay unique across all
            // groups, and a code added to no group falls to default and gets no reply.
            switch (i) {
                // Shutter sent to the running test activity
                case 110:
                case 113:
                case 116:
                case 126:
                case 129:
                case 132:
                case 135:
                case 138:
                case 451:
                case 918:
                case 3859:
                case 3862:
                case 3865:
                case 3889:
                case 3905:
                case 3953:
                case 3957:
                    // Every code in this group sends the same SHUTTER action, so the receiving
                    // test cannot tell which code triggered it. The package restriction applied
                    // after the switch means only receivers in this package see it. The codes pair
                    // with launches further down, for example 109, 112 and 115 open capture tests
                    // whose shutter codes are 110, 113 and 116.
                    action = "com.oplus.engineercamera.action.SHUTTER";
                    onActivity = false;
                    break;
                // Exit of the running test activity
                case 111:
                case 114:
                case 117:
                case 127:
                case 130:
                case 133:
                case 136:
                case 139:
                case 421:
                case 425:
                case 429:
                case 433:
                case 437:
                case 441:
                case 444:
                case 453:
                case 503:
                case 919:
                case 3860:
                case 3863:
                case 3872:
                case 3879:
                case 3890:
                case 3906:
                case 3940:
                case 3955:
                case 3959:
                case 3974:
                case 3990:
                case 4004:
                case 4024:
                case 4037:
                case 4054:
                case 4059:
                case 4068:
                case 4072:
                    // One EXIT action closes whichever test is listening, whatever code in this
                    // group was used. The numbers follow the launch codes: 109 opens, 110
                    // shutters, 111 exits; likewise 4048 opens dual calibration and 4054 exits it.
                    // A new test that listens for EXIT needs its exit code added here. The polaris
                    // and tof_pdlinear flows instead use their own exit broadcasts.
                    action = "com.oplus.engineercamera.action.EXIT";
                    onActivity = false;
                    break;
                // Other broadcasts to the running test activity
                case 118:
                    // These broadcasts carry no extras, so a test that needs parameters must
                    // already have them from its launch intent. Like all broadcast cases, they
                    // only have an effect if a receiver for the action is running; sendBroadcast
                    // does not fail when nobody listens, and SUCCESS is still reported.
                    action = "com.oplus.engineercamera.action.REAR_FLASH_AUTO";
                    onActivity = false;
                    break;
                case 119:
                    action = "com.oplus.engineercamera.action.REAR_FLASH_OFF";
                    onActivity = false;
                    break;
                case 120:
                    action = "com.oplus.engineercamera.action.REAR_FOCUS_AUTO";
                    onActivity = false;
                    break;
                case 417:
                    // The main and wide triple calibration steps are 417 to 420, and 421 in the
                    // EXIT group closes them. The tele steps 423 and 424 close with 425, and the
                    // wide-near steps 427 and 428 close with 429. Each step has its own action so
                    // the receiver can tell the capture positions and the final calculation apart.
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_NEGATIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 418:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_ZERO_CAPTURE";
                    onActivity = false;
                    break;
                case 419:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_POSITIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 420:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_CALCULATION";
                    onActivity = false;
                    break;
                case 423:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_TELE_FAR_CAPTURE";
                    onActivity = false;
                    break;
                case 424:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_TELE_CALCULATION";
                    onActivity = false;
                    break;
                case 427:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_WIDE_NEAR_CAPTURE";
                    onActivity = false;
                    break;
                case 428:
                    action = "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_WIDE_NEAR_CALCULATION";
                    onActivity = false;
                    break;
                case 431:
                    // Verification steps use the same layout: 431 and 432 close with 433, 435 and
                    // 436 with 437, 439 and 440 with 441. The verification tests themselves are
                    // opened by 438, 447 or 448 further down.
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CAPTURE";
                    onActivity = false;
                    break;
                case 432:
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CALCULATION";
                    onActivity = false;
                    break;
                case 435:
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CAPTURE";
                    onActivity = false;
                    break;
                case 436:
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CALCULATION";
                    onActivity = false;
                    break;
                case 439:
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_WIDE_NEAR_CAPTURE";
                    onActivity = false;
                    break;
                case 440:
                    action = "com.oplus.engineercamera.action.TRIPLE_VERIFICATION_WIDE_NEAR_CALCULATION";
                    onActivity = false;
                    break;
                case 498:
                    // Laser focus flow: 497 opens CameraLaserFocusTest, 498, 499, 501 and 502 are
                    // its step broadcasts, 500 reads CameraLaserFocusTest.testResult, and 503 in
                    // the EXIT group closes it.
                    action = "com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_XTALK";
                    onActivity = false;
                    break;
                case 499:
                    action = "com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_OFFSET";
                    onActivity = false;
                    break;
                case 501:
                    action = "com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_OFFSET";
                    onActivity = false;
                    break;
                case 502:
                    action = "com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_XTALK";
                    onActivity = false;
                    break;
                case 3985:
                    // TOF calibration flow: 3983 or 3984 opens it, these four steps follow, 3989
                    // reads TOFCalibrationTest.sTestPass, and 3990 exits.
                    action = "com.oplus.engineercamera.action.TOF_CALIBRATION_NEGATIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 3986:
                    action = "com.oplus.engineercamera.action.TOF_CALIBRATION_ZERO_CAPTURE";
                    onActivity = false;
                    break;
                case 3987:
                    action = "com.oplus.engineercamera.action.TOF_CALIBRATION_POSITIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 3988:
                    action = "com.oplus.engineercamera.action.TOF_CALIBRATION_CALCULATION";
                    onActivity = false;
                    break;
                case 4001:
                    action = "com.oplus.engineercamera.action.TOF_VERIFICATION_NEAR_CALCULATION";
                    onActivity = false;
                    break;
                case 4002:
                    action = "com.oplus.engineercamera.action.TOF_VERIFICATION_FAR_CALCULATION";
                    onActivity = false;
                    break;
                case 4017:
                    // TOF depth calibration: 4016 opens it, 4017 to 4023 step it, 4024 exits, and
                    // 4025 reads TOFDepthCalibrationTest.sTestPass. The exit code comes before the
                    // result code. The result can still be read after exit because it is a static
                    // field, which lasts as long as the process.
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_60MHZ";
                    onActivity = false;
                    break;
                case 4018:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_100MHZ";
                    onActivity = false;
                    break;
                case 4019:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_1400MM_SHUTTER";
                    onActivity = false;
                    break;
                case 4020:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_1060MM_SHUTTER";
                    onActivity = false;
                    break;
                case 4021:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_740MM_SHUTTER";
                    onActivity = false;
                    break;
                case 4022:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_400MM_SHUTTER";
                    onActivity = false;
                    break;
                case 4023:
                    action = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_CALCULATION";
                    onActivity = false;
                    break;
                case 4033:
                    // Aperture flow: 4032 opens ApertureTest, 4033 and 4034 pick the mode, 4036
                    // captures, 4035 reads ApertureTest.sTestPass, and 4037 exits.
                    action = "com.oplus.engineercamera.action.APERTURE_SMALL_MODE";
                    onActivity = false;
                    break;
                case 4034:
                    action = "com.oplus.engineercamera.action.APERTURE_LARGE_MODE";
                    onActivity = false;
                    break;
                case 4036:
                    action = "com.oplus.engineercamera.action.APERTURE_CAPTURE";
                    onActivity = false;
                    break;
                case 4049:
                    // Dual calibration: 4048 opens it, 4049 to 4052 are its captures and
                    // calculation, 4053 reads the result, and 4054 exits. The aftersale flow (4055
                    // to 4059), dual verification (4064 to 4068) and front flash (4069 to 4072)
                    // below use the same numbering: open, steps, result, exit.
                    action = "com.oplus.engineercamera.action.DUAL_CALIBRATION_NEGATIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 4050:
                    action = "com.oplus.engineercamera.action.DUAL_CALIBRATION_ZERO_CAPTURE";
                    onActivity = false;
                    break;
                case 4051:
                    action = "com.oplus.engineercamera.action.DUAL_CALIBRATION_POSITIVE_CAPTURE";
                    onActivity = false;
                    break;
                case 4052:
                    action = "com.oplus.engineercamera.action.DUAL_CALIBRATION_CALCULATION";
                    onActivity = false;
                    break;
                case 4056:
                    action = "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE";
                    onActivity = false;
                    break;
                case 4057:
                    action = "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_CALCULATION";
                    onActivity = false;
                    break;
                case 4065:
                    action = "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CAPTURE";
                    onActivity = false;
                    break;
                case 4066:
                    action = "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CALCULATION";
                    onActivity = false;
                    break;
                case 4070:
                    action = "com.oplus.engineercamera.action.FRONT_FLASH_CALCULATION";
                    onActivity = false;
                    break;
                case 2097158:
                    // Launched like 2097156: only the activity answers this action.
                    action = "com.oplus.engineercamera.action.CameraMicroscopeTestPlanPreview";
                    break;
                case 2097265:
                    // Polaris calibration is opened by 2097264. Unlike the numbered flows above,
                    // its own polaris_calibration_exit broadcast (2097284) closes it, not EXIT. No
                    // case in this switch returns a polaris result.
                    action = "com.oplus.engineercamera.action.polaris_calibration_15mhz";
                    onActivity = false;
                    break;
                case 2097266:
                    action = "com.oplus.engineercamera.action.polaris_calibration_60mhz";
                    onActivity = false;
                    break;
                case 2097267:
                    action = "com.oplus.engineercamera.action.polaris_calibration_120mhz";
                    onActivity = false;
                    break;
                case 2097268:
                    action = "com.oplus.engineercamera.action.polaris_calibration_15_60mhz";
                    onActivity = false;
                    break;
                case 2097269:
                    action = "com.oplus.engineercamera.action.polaris_calibration_15_120mhz";
                    onActivity = false;
                    break;
                case 2097270:
                    action = "com.oplus.engineercamera.action.polaris_calibration_mode_a";
                    onActivity = false;
                    break;
                case 2097271:
                    action = "com.oplus.engineercamera.action.polaris_calibration_mode_ab";
                    onActivity = false;
                    break;
                case 2097272:
                    action = "com.oplus.engineercamera.action.polaris_calibration_cec_capture";
                    onActivity = false;
                    break;
                case 2097273:
                    action = "com.oplus.engineercamera.action.polaris_calibration_gec_capture_negative";
                    onActivity = false;
                    break;
                case 2097280:
                    action = "com.oplus.engineercamera.action.polaris_calibration_gec_capture_zero";
                    onActivity = false;
                    break;
                case 2097281:
                    action = "com.oplus.engineercamera.action.polaris_calibration_gec_capture_positive";
                    onActivity = false;
                    break;
                case 2097282:
                    action = "com.oplus.engineercamera.action.polaris_calibration_calibrate";
                    onActivity = false;
                    break;
                case 2097283:
                    action = "com.oplus.engineercamera.action.polaris_calibration_verify";
                    onActivity = false;
                    break;
                case 2097284:
                    action = "com.oplus.engineercamera.action.polaris_calibration_exit";
                    onActivity = false;
                    break;
                case 2097286:
                    // Polaris dual calibration is opened by 2097285 and closed by 2097302. Its
                    // nine capture codes run through l, m and r against rgb, a and a_b before the
                    // calculation step.
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_l_rgb";
                    onActivity = false;
                    break;
                case 2097287:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_m_rgb";
                    onActivity = false;
                    break;
                case 2097288:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_r_rgb";
                    onActivity = false;
                    break;
                case 2097289:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_l_a";
                    onActivity = false;
                    break;
                case 2097296:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_m_a";
                    onActivity = false;
                    break;
                case 2097297:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_r_a";
                    onActivity = false;
                    break;
                case 2097298:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_l_a_b";
                    onActivity = false;
                    break;
                case 2097299:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_m_a_b";
                    onActivity = false;
                    break;
                case 2097300:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_capture_r_a_b";
                    onActivity = false;
                    break;
                case 2097301:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_calculation";
                    onActivity = false;
                    break;
                case 2097302:
                    action = "com.oplus.engineercamera.action.polaris_dual_calibration_exit";
                    onActivity = false;
                    break;
                case 2097304:
                    // The tof_pdlinear flow is opened by 2097303 through the activity path and
                    // closed by its own tof_pdlinear_exit broadcast, 2097411. The labels jump from
                    // 2097305 to 2097408, so the codes in this flow are not contiguous.
                    action = "com.oplus.engineercamera.action.tof_pdlinear_high_power_shutter";
                    onActivity = false;
                    break;
                case 2097305:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_low_power_shutter";
                    onActivity = false;
                    break;
                case 2097408:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_normal_power_shutter";
                    onActivity = false;
                    break;
                case 2097409:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_first_calculate";
                    onActivity = false;
                    break;
                case 2097410:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_second_calculate";
                    onActivity = false;
                    break;
                case 2097411:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_exit";
                    onActivity = false;
                    break;

                // Test activities started without a camera type
                case 464:
                case 466:
                    // Launches in this group set only the action, so the intent carries
                    // mmi_action, mmi_test and camera_mode 1, and the test picks its own camera.
                    // 464 and 466 both open this same action, so the activity cannot tell them
                    // apart.
                    action = "com.oplus.engineercamera.action.CameraRearSingleFlashlightTest";
                    break;
                case 497:
                    action = "com.oplus.engineercamera.action.CameraLaserFocusTest";
                    break;
                case 3878:
                case 2097206:
                    // Two codes map to each of these three OIS actions: 3878 with 2097206, 3936
                    // with 2097201, and 3938 with 2097205. Either code of a pair produces the same
                    // intent; only CMD_TYPE in the reply tells them apart.
                    action = "com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.TELE_OIS_SR";
                    break;
                case 3936:
                case 2097201:
                    action = "com.oplus.engineercamera.action.CameraOisCalibrate.OIS_STILL";
                    break;
                case 3937:
                    action = "com.oplus.engineercamera.action.CameraOisCalibrate.OIS_VIBRATE";
                    break;
                case 3938:
                case 2097205:
                    action = "com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.MAIN_OIS_SR";
                    break;
                case 3939:
                    action = "com.oplus.engineercamera.action.CameraOisCalibrate.OIS_DUALCAM_CALIBRATE";
                    break;
                case 3960:
                    // Each of the four TOFTest variants has its own static flag, read back by 3970
                    // to 3973 in the same order: near 60, near 100, far 60, far 100.
                    action = "com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_NEAR_60MHZ";
                    break;
                case 3961:
                    action = "com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_NEAR_100MHZ";
                    break;
                case 3968:
                    action = "com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_FAR_60MHZ";
                    break;
                case 3969:
                    action = "com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_FAR_100MHZ";
                    break;
                case 3983:
                    action = "com.oplus.engineercamera.action.TOFCalibrationTest.TOF_CALIBRATION_TOF_CAPTURE";
                    break;
                case 3984:
                    action = "com.oplus.engineercamera.action.TOFCalibrationTest";
                    break;
                case 4000:
                    action = "com.oplus.engineercamera.action.TOFVerificationTest";
                    break;
                case 4016:
                    action = "com.oplus.engineercamera.action.TOFDepthCalibrationTest";
                    break;
                case 4032:
                    action = "com.oplus.engineercamera.action.ApertureTest";
                    break;
                case 4048:
                    action = "com.oplus.engineercamera.action.CameraDualCalibrationTest";
                    break;
                case 4055:
                    action = "com.oplus.engineercamera.action.CameraAfterSaleCalibrationTest";
                    break;
                case 4064:
                    action = "com.oplus.engineercamera.action.CameraDualVerificationTest";
                    break;
                case 4069:
                    action = "com.oplus.engineercamera.action.CameraFrontFlashTest";
                    break;
                case 2097156:
                    action = "com.oplus.engineercamera.action.CameraMicroscopeTest";
                    break;
                case 2097184:
                    // Whiteboard launches use even codes, and the next odd code reads the result.
                    // For example, 2097184 opens the first-rear whiteboard test and 2097185 reads
                    // it for getMainRearCameraId with "off".
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_FIRST_REAR_CAMERA";
                    break;
                case 2097186:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_SECOND_REAR_CAMERA";
                    break;
                case 2097188:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_THIRD_REAR_CAMERA";
                    break;
                case 2097190:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_FOURTH_REAR_CAMERA";
                    break;
                case 2097192:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_FIFTH_REAR_CAMERA";
                    break;
                case 2097194:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_FIRST_FRONT_CAMERA";
                    break;
                case 2097196:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_SECOND_FRONT_CAMERA";
                    break;
                case 2097198:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_FIRST_REAR_FLASH_ON_CAMERA";
                    break;
                case 2097202:
                    action = "com.oplus.engineercamera.action.CameraOisCalibrate.TELE_OIS";
                    break;
                case 2097203:
                    action = "com.oplus.engineercamera.action.CameraOisVibrateCalibrate";
                    break;
                case 2097264:
                    action = "com.oplus.engineercamera.action.PolarisCalibrationTest";
                    break;
                case 2097285:
                    action = "com.oplus.engineercamera.action.PolarisDualCalibrationTest";
                    break;
                case 2097303:
                    action = "com.oplus.engineercamera.action.tof_pdlinear_open";
                    break;
                case 2097392:
                    action = "com.oplus.engineercamera.action.CameraStateVerifyActivity";
                    break;

                // Test activities started with a camera type
                case 109:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    // The camera type is looked up when the command arrives, by index into the
                    // rear or front list from Camera2Characteristics, so one code can select
                    // different types on different hardware. If a lookup returns -1, camera_type
                    // is left off the intent.
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    break;
                case 112:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    break;
                case 115:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(0);
                    break;
                case 121:
                    action = "com.oplus.engineercamera.action.FlashLightCalibrate";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    break;
                case 123:
                    action = "com.oplus.engineercamera.action.FlashLightCalibrate";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    break;
                case 124:
                    action = "com.oplus.engineercamera.action.FlashLightCalibrate";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    break;
                case 125:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAMERA_DUAL_REAR_OPEN";
                    // Here, and in the other cases with a literal such as 2, 6, 8 or 11, the
                    // number goes into camera_type unchanged, without a lookup, so it does not
                    // follow the device's camera list.
                    cameraTypeExtraValue = 8;
                    break;
                case 128:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    break;
                case 131:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    break;
                case 134:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(3);
                    break;
                case 137:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(3);
                    break;
                case 426:
                    // Triple calibration (426, 445, 446) and verification (438, 447, 448) each
                    // reuse one action with different literal types, so camera_type alone decides
                    // which run the activity performs.
                    action = "com.oplus.engineercamera.action.CameraTripleCalibrationTest";
                    cameraTypeExtraValue = 2;
                    break;
                case 438:
                    action = "com.oplus.engineercamera.action.CameraTripleVerificationTest";
                    cameraTypeExtraValue = 2;
                    break;
                case 442:
                    action = "com.oplus.engineercamera.action.CameraOisNoiseTest";
                    cameraTypeExtraValue = 6;
                    break;
                case 445:
                    action = "com.oplus.engineercamera.action.CameraTripleCalibrationTest";
                    cameraTypeExtraValue = 8;
                    break;
                case 446:
                    action = "com.oplus.engineercamera.action.CameraTripleCalibrationTest";
                    cameraTypeExtraValue = 11;
                    break;
                case 447:
                    action = "com.oplus.engineercamera.action.CameraTripleVerificationTest";
                    cameraTypeExtraValue = 11;
                    break;
                case 448:
                    action = "com.oplus.engineercamera.action.CameraTripleVerificationTest";
                    cameraTypeExtraValue = 8;
                    break;
                case 449:
                    action = "com.oplus.engineercamera.action.CameraAeSyncTest";
                    cameraTypeExtraValue = 0;
                    break;
                case 450:
                    action = "com.oplus.engineercamera.action.CameraAeSyncTest";
                    cameraTypeExtraValue = 2;
                    break;
                case 454:
                    action = "com.oplus.engineercamera.action.CameraAeSyncTest";
                    cameraTypeExtraValue = 6;
                    break;
                case 917:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(1);
                    break;
                case 2097168:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(1);
                    break;
                case 3858:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    break;
                case 3861:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(0);
                    break;
                case 3864:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    break;
                case 3888:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    // Trace for 3888: action CAPTURE_VIDEO_TEST, camera_mode 2 instead of the
                    // default 1, and camera_type from getRearCameraTypeAt(0); test_type and
                    // focus_distance stay -1 and are omitted. 3904 is the same with index 1, and
                    // the two are then driven by 3889/3890 and 3905/3906.
                    cameraModeExtraValue = 2;
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    break;
                case 3904:
                    action = "com.oplus.engineercamera.action.CameraMmiTest.CAPTURE_VIDEO_TEST";
                    cameraModeExtraValue = 2;
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    break;
                case 3942:
                    action = "com.oplus.engineercamera.action.CameraOisCalibrate.TELE_OIS";
                    // 3942 is the only case that sets test_type. It opens the same TELE_OIS action
                    // as 2097202, but 2097202 sends neither camera_type nor test_type, so the
                    // activity falls back on its own handling.
                    cameraTypeExtraValue = 6;
                    testTypeExtraValue = 3;
                    break;
                case 2097153:
                    action = "com.oplus.engineercamera.action.CameraFrontDualCalibrationTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(10);
                    break;
                case 2097154:
                    action = "com.oplus.engineercamera.action.CameraFrontDualVerificationTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(10);
                    break;
                case 2097204:
                    action = "com.oplus.engineercamera.action.CameraOisVibrateCalibrate";
                    // 2097203 opens this action without a camera type, and 2097204 adds rear index
                    // 2. Either way, 2097208 reads CameraOisVibrateCalibrate.testResult
                    // afterwards.
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    break;

                // SFR test with focus distance 1
                case 2097234:
                    // The two SFR blocks differ only in focus_distance: 1 here and 0 in the next
                    // block. Trace for 2097234: CameraSfrTest with camera_type from rear index 0,
                    // camera_mode 1 and focus_distance 1. The focus 1 results are read by 2097216
                    // to 2097221, which pass 1 to getSfrResult.
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    focusDistanceTypeExtraValue = 1;
                    break;
                case 2097235:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    focusDistanceTypeExtraValue = 1;
                    break;
                case 2097236:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    focusDistanceTypeExtraValue = 1;
                    break;
                case 2097237:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(3);
                    focusDistanceTypeExtraValue = 1;
                    break;
                case 2097238:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(0);
                    focusDistanceTypeExtraValue = 1;
                    break;
                case 2097239:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(1);
                    focusDistanceTypeExtraValue = 1;
                    break;

                // SFR test with focus distance 0
                case 2097240:
                    // These are the focus 0 launches. Their results are read by 2097222 to
                    // 2097233, which pass 0 to getSfrResult. Note that 2097241 is followed by
                    // 2097248, so the labels are not consecutive.
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(0);
                    focusDistanceTypeExtraValue = 0;
                    break;
                case 2097241:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(1);
                    focusDistanceTypeExtraValue = 0;
                    break;
                case 2097248:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(2);
                    focusDistanceTypeExtraValue = 0;
                    break;
                case 2097249:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getRearCameraTypeAt(3);
                    focusDistanceTypeExtraValue = 0;
                    break;
                case 2097250:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(0);
                    focusDistanceTypeExtraValue = 0;
                    break;
                case 2097251:
                    action = "com.oplus.engineercamera.action.CameraSfrTest";
                    cameraTypeExtraValue = Camera2Characteristics.getFrontCameraTypeAt(1);
                    focusDistanceTypeExtraValue = 0;
                    break;

                // Test results sent back in the response
                case 122: {
                    // The cast keeps only the low 8 bits before boxing, so the encoder receives a
                    // Byte. A result of 1 stays 1, while an integral 200 becomes -56 and 256
                    // becomes 0. This is the only result case that narrows its value first.
                    Number result = (byte) FlashLightCalibrate.calibrationResult;
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 443:
                    // Result cases read static fields of the test classes, so the reply carries
                    // whatever the latest run in this process left there; before any run, it is
                    // the field's initial value. Nothing here resets the field, so asking twice
                    // gives the same answer, and a read taken before the test finishes can reflect
                    // an earlier run.
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraOisNoiseTest.testResult));
                    CameraLog.info(LOG_TAG, "doCommand, ois noise result: " + CameraOisNoiseTest.testResult);
                    break;
                case 452:
                    // 449, 450 and 454 all open CameraAeSyncTest with different camera types, and
                    // all three are answered from this one lastResult field, so only the latest
                    // run is visible.
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraAeSyncTest.lastResult));
                    CameraLog.info(LOG_TAG, "handleCommand, ae sync result response: " + CameraAeSyncTest.lastResult);
                    break;
                case 465:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraRearSingleFlashlightTest.lastTestResult));
                    CameraLog.info(LOG_TAG, "doCommand, rear single flashlight result: "
                            + CameraRearSingleFlashlightTest.lastTestResult);
                    break;
                case 500:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraLaserFocusTest.testResult));
                    CameraLog.info(LOG_TAG, "doCommand, laser focus test result: " + CameraLaserFocusTest.testResult);
                    break;
                case 3941:
                    // The OIS results are serialized by their own toBytes rather than by
                    // PayloadEncoder, and only the flag field is logged. 3941 and 2097207 read the
                    // same CameraOisCalibrate.oisResult object, so both return identical bytes.
                    response.putByteArray("RESPONSE", CameraOisCalibrate.oisResult.toBytes());
                    CameraLog.info(LOG_TAG, "doCommand, ois result: " + CameraOisCalibrate.oisResult.flag);
                    break;
                case 2097207:
                    response.putByteArray("RESPONSE", CameraOisCalibrate.oisResult.toBytes());
                    CameraLog.info(LOG_TAG, "doCommand, ois still result: " + CameraOisCalibrate.oisResult.flag);
                    break;
                case 2097208:
                    response.putByteArray("RESPONSE", CameraOisVibrateCalibrate.testResult.toBytes());
                    CameraLog.info(LOG_TAG, "doCommand, ois vibrate result: " + CameraOisVibrateCalibrate.testResult.flag);
                    break;
                case 2097209:
                    // This one field is read whether the MAIN_OIS_SR or the TELE_OIS_SR launch
                    // ran.
                    response.putByteArray("RESPONSE", CameraOisSuppressionRatioTest.testResult.toBytes());
                    CameraLog.info(LOG_TAG, "doCommand, ois sr result: " + CameraOisSuppressionRatioTest.testResult.flag);
                    break;
                case 3970:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFTest.sTestNear60mhzPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof depth near 60mhz test result: "
                            + TOFTest.sTestNear60mhzPass);
                    break;
                case 3971:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFTest.sTestNear100mhzPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof depth near 100mhz test result: "
                            + TOFTest.sTestNear100mhzPass);
                    break;
                case 3972:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFTest.sTestFar60mhzPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof depth far 60mhz test result: "
                            + TOFTest.sTestFar60mhzPass);
                    break;
                case 3973:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFTest.sTestFar100mhzPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof depth far 100mhz test result: "
                            + TOFTest.sTestFar100mhzPass);
                    break;
                case 3989:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFCalibrationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof calibration test result: "
                            + TOFCalibrationTest.sTestPass);
                    break;
                case 4003:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFVerificationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof verification test result: "
                            + TOFVerificationTest.sTestPass);
                    break;
                case 4025:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(TOFDepthCalibrationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, tof depth calibration result: "
                            + TOFDepthCalibrationTest.sTestPass);
                    break;
                case 4035:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(ApertureTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, aperture result: "
                            + ApertureTest.sTestPass);
                    break;
                case 4053:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraDualCalibrationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, dual calibration test result: "
                            + CameraDualCalibrationTest.sTestPass);
                    break;
                case 4058:
                    // calibrationResult is passed unchanged, unlike case 122, which narrows
                    // FlashLightCalibrate.calibrationResult to a byte first.
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraAfterSaleCalibrationTest.calibrationResult));
                    CameraLog.info(LOG_TAG, "doCommand, aftersale dual calibration test result: "
                            + CameraAfterSaleCalibrationTest.calibrationResult);
                    break;
                case 4067:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraDualVerificationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, dual verification test result: "
                            + CameraDualVerificationTest.sTestPass);
                    break;
                case 4071:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraFrontFlashTest.testResult));
                    CameraLog.info(LOG_TAG, "doCommand, front flash result: " + CameraFrontFlashTest.testResult);
                    break;
                case 2097155:
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(CameraFrontDualVerificationTest.sTestPass));
                    CameraLog.info(LOG_TAG, "doCommand, front dual verification test result: "
                            + CameraFrontDualVerificationTest.sTestPass);
                    break;

                // Whiteboard test results per camera, flash off or on
                case 2097185: {
                    // Whiteboard results are fetched on demand with the application context, not
                    // read from a static field, by passing a camera id and "off" or "on". The rear
                    // ids go first to fifth (2097185 to 2097193), then the two front ids (2097195
                    // and 2097197).
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getMainRearCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097187: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondRearCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097189: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getThirdRearCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097191: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFourthRearCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097193: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFifthRearCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097195: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFirstFrontCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097197: {
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondFrontCameraId(), "off");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097199: {
                    // 2097199 is the only "on" query. It pairs with the 2097198 launch of the
                    // first-rear flash-on whiteboard test and uses the main rear id.
                    Number result = CameraMmiTest.getWhiteboardResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getMainRearCameraId(), "on");
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }

                // SFR results per camera
                case 2097216: {
                    // SFR results are also fetched on demand. The third argument matches the
                    // focus_distance values the SFR launches send: 1 for 2097216 to 2097221 and 0
                    // for 2097222 to 2097233. Each block covers the main, second, third and fourth
                    // rear ids, then the first and second front ids.
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getMainRearCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097217: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondRearCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097218: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getThirdRearCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097219: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFourthRearCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097220: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFirstFrontCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097221: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondFrontCameraId(), 1);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097222: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getMainRearCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097223: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondRearCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097224: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getThirdRearCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097225: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFourthRearCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097232: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getFirstFrontCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }
                case 2097233: {
                    Number result = CameraSfrTest.getSfrResult(CameraAutoTestServer.this.getApplicationContext(),
                            Camera2Characteristics.getSecondFrontCameraId(), 0);
                    response.putByteArray("RESPONSE", PayloadEncoder.encode(result));
                    break;
                }

                case 3891:
                    // No RESPONSE bytes are added here. The caller receives only CMD_TYPE and
                    // SUCCESS, and any outcome of the check travels through playVideo itself.
                    CameraUtils.playVideo(CameraAutoTestServer.this, Camera2Characteristics.getMainRearCameraId());
                    break;
                case 3907:
                    // As with 3891, the call runs synchronously on the binder thread, so the
                    // callbacks below are notified only after playVideo returns for the second
                    // rear id.
                    CameraUtils.playVideo(CameraAutoTestServer.this, Camera2Characteristics.getSecondRearCameraId());
                    break;

                // Result checks
                case 2097157:
                    // sendBoolResponse writes into the same response bundle that is sent to the
                    // callbacks below, so it must run before the callback loop.
                    CameraUtils.sendBoolResponse(response, CameraMicroscopeTest.testPassed,
                            "doCommand, microscope test get result: ");
                    break;
                case 2097159:
                    CameraUtils.sendBoolResponse(response, CameraMicroscopeTestPlanPreview.sPassed,
                            "doCommand, microscope test plan preview get result: ");
                    break;
                case 2097200:
                    CameraUtils.sendBoolResponse(response, CameraUtils.isSameCameraIds(),
                            "doCommand, check the total number of sensors : ");
                    break;
                case 2097393:
                    // The state checks from 2097393 to 2097401 repeat one condition: test mode is
                    // enabled and the dump-in-app config flag is false. When it holds, the answer
                    // comes from sendPictureResult or sendVideoResult with an index. Otherwise it
                    // comes from a CameraStateVerifyUtils boolean. The condition is written out in
                    // each case, so editing one copy leaves the others unchanged.
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        // The indices pair up across checks: the eeprom and stereoParam checks for
                        // one camera pair pass the same number (0 for rear dual, 4 for front dual,
                        // 0 for rear triple mw, 2 for rear triple mt). The eeprom checks go to
                        // sendPictureResult and the stereoParam checks to sendVideoResult.
                        CameraUtils.sendPictureResult(response, 0,
                                "doCommand, check rear dual eeprom result: ");
                    } else {
                        // Outside test mode, or when the dump flag is set, the value comes from
                        // CameraStateVerifyUtils and is reported by sendBoolResponse, the same way
                        // as the checks that have no test-mode branch.
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearDualEepromSuccess(),
                                "doCommand, check rear dual eeprom result: ");
                    }
                    break;
                case 2097394:
                    // Both branches end in sendBoolResponse. Only the source of the value changes:
                    // isFlashLightCalibrated(0) in the test-mode path,
                    // isRearMainFlashCalibrateSuccess otherwise.
                    CameraUtils.sendBoolResponse(response,
                            CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                                    "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")
                                    ? Camera2Characteristics.isFlashLightCalibrated(0)
                                    : CameraStateVerifyUtils.isRearMainFlashCalibrateSuccess(),
                            "doCommand, flash light result verify: ");
                    break;
                case 2097395:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendVideoResult(response, 0,
                                "doCommand, dualcam persist stereoParam.bin verify: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearDualStereoParamsExist(),
                                "doCommand, dualcam persist stereoParam.bin verify: ");
                    }
                    break;
                case 2097396:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendPictureResult(response, 4,
                                "doCommand, check front dualcam eeprom result: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isFrontDualEepromSuccess(),
                                "doCommand, check front dualcam eeprom result: ");
                    }
                    break;
                case 2097397:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendVideoResult(response, 4,
                                "doCommand, front dualcam persist stereoParam.bin verify: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isFrontDualStereoParamsExist(),
                                "doCommand, front dualcam persist stereoParam.bin verify: ");
                    }
                    break;
                case 2097398:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendPictureResult(response, 0,
                                "doCommand, check rear triple mw eeprom result: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearTripleMwEepromSuccess(),
                                "doCommand, check rear triple mw eeprom result: ");
                    }
                    break;
                case 2097399:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendVideoResult(response, 0,
                                "doCommand, rear triple mw persist stereoParam.bin verify: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearTripleMwStereoParamsExist(),
                                "doCommand, rear triple mw persist stereoParam.bin verify: ");
                    }
                    break;
                case 2097400:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendPictureResult(response, 2,
                                "doCommand, check rear triple mt eeprom result: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearTripleMtEepromSuccess(),
                                "doCommand, check rear triple mt eeprom result: ");
                    }
                    break;
                case 2097401:
                    if (CameraUtils.isTestModeEnabled() && !CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                        CameraUtils.sendVideoResult(response, 2,
                                "doCommand, rear triple mt persist stereoParam.bin verify: ");
                    } else {
                        CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isRearTripleMtStereoParamsExist(),
                                "doCommand, rear triple mt persist stereoParam.bin verify: ");
                    }
                    break;
                case 2097402:
                    // From 2097402 on, the checks have no test-mode branch and always report the
                    // CameraStateVerifyUtils value through sendBoolResponse.
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isMasterAeSynced(),
                            "doCommand, AE sync wide verify result: ");
                    break;
                case 2097403:
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isWideAeSynced(),
                            "doCommand, AE sync wide verify result: ");
                    break;
                case 2097404:
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isTeleAeSynced(),
                            "doCommand, AE sync tele verify result: ");
                    break;
                case 2097405:
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.hasMainGyroOffset(),
                            "doCommand, main ois still verify result: ");
                    break;
                case 2097406:
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.hasTeleGyroOffset(),
                            "doCommand, tele ois still verify result: ");
                    break;
                case 2097407:
                    CameraUtils.sendBoolResponse(response, CameraStateVerifyUtils.isLaserFocusTestPassed(),
                            "doCommand, laser focus verify result: ");
                    break;
                default:
                    // Unrecognized codes leave here without SUCCESS and without reaching the
                    // callbacks, so no reply of any kind is produced for them.
                    return;
            }

            // Every recognized code reaches this point. The result, check and playVideo cases have
            // no action, so they go straight to the reply.
            if (action != null) {
                Intent intent = new Intent();
                if (onActivity) {
                    // An explicit component: the target is always the Camera activity in this same
                    // package, and the chosen action string travels as the mmi_action extra, not
                    // as the intent's action.
                    intent.setComponent(new ComponentName(getPackageName(), Camera.class.getName()));
                    intent.putExtra("mmi_action", action);
                    intent.putExtra("mmi_test", true);
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK,
                    // or startActivity throws. setFlags replaces any earlier flags, which is why
                    // it runs before addFlags.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TOP is ORed in after setFlags; swapping the two calls would let
                    // setFlags erase it. With CLEAR_TOP, if Camera is already in the task, the
                    // activities above it are finished instead of another Camera being stacked on
                    // top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // In practice camera_mode is always attached, because its default is 1 and no
                    // case sets it to -1.
                    if (-1 != cameraModeExtraValue) {
                        CameraLog.debug(LOG_TAG, "doCommand, cameraModeExtraValue: " + cameraModeExtraValue);
                        intent.putExtra("camera_mode", cameraModeExtraValue);
                    }
                    // camera_type is attached only when a case set it and its lookup did not give
                    // -1. Launches from the group without a type leave the camera choice to the
                    // activity.
                    if (-1 != cameraTypeExtraValue) {
                        CameraLog.debug(LOG_TAG, "doCommand, cameraTypeExtraValue: " + cameraTypeExtraValue);
                        intent.putExtra("camera_type", cameraTypeExtraValue);
                    }
                    if (-1 != testTypeExtraValue) {
                        CameraLog.debug(LOG_TAG, "doCommand, testTypeExtraValue: " + testTypeExtraValue);
                        intent.putExtra("test_type", testTypeExtraValue);
                    }
                    // Only the SFR launches 2097234 to 2097251 set focus_distance, so only those
                    // intents carry it.
                    if (-1 != focusDistanceTypeExtraValue) {
                        CameraLog.debug(LOG_TAG, "doCommand, focusDistanceType: " + focusDistanceTypeExtraValue);
                        intent.putExtra("focus_distance", focusDistanceTypeExtraValue);
                    }
                    // This runs on the binder thread. If startActivity throws, the exception
                    // leaves dispatchCommand before any callback is notified.
                    startActivity(intent);
                } else {
                    // Limiting the broadcast to this package keeps receivers in other apps from
                    // getting these actions. No extras from the switch are attached here, and the
                    // broadcast cases never set any.
                    intent.setPackage(getPackageName());
                    intent.setAction(action);
                    // sendBroadcast returns without waiting for receivers, so the SUCCESS reply
                    // below can reach callbacks before the test has acted on the step.
                    // startActivity above also returns before the activity is created.
                    sendBroadcast(intent);
                }
            }
            // SUCCESS is true for every code that gets this far. It means the command was
            // recognized and dispatched, not that a test passed; pass or fail travels in RESPONSE
            // for the result cases.
            response.putBoolean("SUCCESS", true);
            // RemoteCallbackList allows only one active broadcast at a time, and beginBroadcast
            // throws if it is called again before finishBroadcast. Binder calls can arrive on
            // several threads at once, so this lock serializes whole broadcasts. A callback that
            // is slow to return holds up other commands waiting here.
            synchronized (callbacks) {
                // beginBroadcast takes a snapshot of the registered callbacks and returns its
                // size. A callback registered during the loop is first reached by the next
                // command.
                final int count = callbacks.beginBroadcast();
                for (int j = 0; j < count; j++) {
                    try {
                        callbacks.getBroadcastItem(j).onAutoTestResult(response);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Pairs with beginBroadcast and releases the snapshot, so the next command can
                // start a new broadcast.
                callbacks.finishBroadcast();
            }
        }

        // Adds a listener for every later reply; a null argument is ignored. RemoteCallbackList
        // does its own locking, so no synchronized block is needed here. Registering the same
        // binder again leaves the list as it was. Nothing in this class unregisters, so an entry
        // stays until its process dies or onDestroy kills the list.
        @Override
        public void registerCallback(AutoTestResultCallback autoTestResultCallback) {
            if (autoTestResultCallback != null) {
                callbacks.register(autoTestResultCallback);
            }
        }
    };
    /**
     * Every client gets the same stub, so they all share the callback list, and each one receives
     * the replies to commands sent by the others.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The callback list is created here, before any client can bind, because the framework calls
     * onCreate before onBind.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        callbacks = new RemoteCallbackList<AutoTestResultCallback>();
    }

    @Override
    public void onDestroy() {
        // kill unregisters every callback and makes later register calls have no effect; the field
        // is cleared only after that.
        callbacks.kill();
        callbacks = null;
        super.onDestroy();
    }

    /**
     * Starting the service does nothing beyond keeping it alive. START_NOT_STICKY tells the system
     * not to recreate it after its process is killed, so clients need to bind again.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        return START_NOT_STICKY;
    }

}
