/*
 * Stand-in for libarcsofttriplecalibrate_jni, the ArcSoft triple-camera calibration that
 * com.oplus.engineercamera.arcsofttest.CameraArcSoftCalibrationJNI loads outside dual mode. It
 * exports the same calls as the dual library, so it is that stand-in built under this name.
 */
#include "arcsoftdualcamcalibrate_jni.c"
