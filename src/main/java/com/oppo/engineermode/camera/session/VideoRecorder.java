/*
 * Records camera video with audio into a content Uri through MediaRecorder, fed by one persistent
 * input Surface. prepareVideoSurface creates that Surface up front with a throwaway prepare, so
 * getInputSurface can hand it out before recording. startRecording then builds a fresh recorder
 * via initMediaRecorder that reuses the same Surface, and stopRecording finishes the file.
 * setRotation only affects recorders built afterwards. Start and stop are synchronized on the
 * instance.
 */
package com.oppo.engineermode.camera.session;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private static final String TAG = "CameraVideoManager";
    private Context context;
    private MediaRecorder mediaRecorder;
    /**
     * stopRecording treats null as not recording; each startRecording replaces the value given to
     * the constructor.
     */
    private Uri videoUri;
    private String cameraId;
    private Size videoSize;
    private int rotation;
    private int orientationHint;
    private Surface inputSurface;
    private ParcelFileDescriptor videoFileDescriptor;
    private MediaRecorder.OnErrorListener errorListener;

    public VideoRecorder(Context context, String cameraId, Size videoSize, Uri videoUri) {
        this.context = null;
        this.mediaRecorder = null;
        this.videoUri = null;
        this.cameraId = "0";
        this.videoSize = null;
        this.rotation = 0;
        this.orientationHint = 0;
        this.inputSurface = null;
        this.videoFileDescriptor = null;
        this.context = context;
        this.cameraId = cameraId;
        this.videoSize = videoSize;
        this.videoUri = videoUri;
    }

    /**
     * Returns 1 once start succeeds and 0 otherwise. On failure the recorder is released, the
     * descriptor closed and videoUri cleared, so a later stopRecording returns 0 at once.
     */
    public synchronized int startRecording(Uri videoSavePathUri) {
        if (videoSavePathUri == null) {
            CameraLog.error(TAG, "startVideoRecord, videoSavePathUri is null, so return");
        } else {
            CameraLog.debug(TAG, "startVideoRecord, videoSavePathUri: " + videoSavePathUri.toString());
        }
        this.videoUri = videoSavePathUri;
        int result = 0;
        try {
            initMediaRecorder();
            mediaRecorder.start();
            result = 1;
        } catch (Exception e) {
            CameraLog.error(TAG, "startVideoRecord failed: " + e);
            release();
            closeVideoFileDescriptor();
            this.videoUri = null;
        }
        return result;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Reaches the running recorder, and the one each later start builds.
     */
    public void setOnErrorListener(MediaRecorder.OnErrorListener listener) {
        errorListener = listener;
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(listener);
        }
    }

    public void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void closeVideoFileDescriptor() {
        if (videoFileDescriptor != null) {
            try {
                videoFileDescriptor.close();
            } catch (IOException e) {
                CameraLog.error(TAG, "close videoFileDescriptor failed: " + e);
            }
            videoFileDescriptor = null;
        }
    }

    /**
     * Releases any previous recorder first, then configures in MediaRecorder's required order:
     * sources, then output format, then output file, encoding settings and encoders, and finally
     * prepare.
     */
    public void initMediaRecorder() throws IOException {
        CameraLog.info(TAG, "initMediaRecorder");
        release();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Reuses the Surface from prepareVideoSurface so the camera keeps rendering into the same
        // target across recordings; one is created only if none exists yet.
        if (inputSurface == null) {
            inputSurface = MediaCodec.createPersistentInputSurface();
        }
        mediaRecorder.setInputSurface(inputSurface);
        // Opened read-write on videoUri. A null result leaves the recorder unprepared, so the
        // following start fails and startRecording returns 0.
        videoFileDescriptor = context.getContentResolver().openFileDescriptor(videoUri, "rw");
        if (videoFileDescriptor != null) {
            mediaRecorder.setOutputFile(videoFileDescriptor.getFileDescriptor());
            // 10,000,000 bit/s at 30 frames per second, sized from the videoSize given at
            // construction.
            mediaRecorder.setVideoEncodingBitRate(10000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Computed here from the latest setRotation, so a rotation change must come before the
            // start it should affect.
            orientationHint = CameraUtils.getOutputOrientation(context, cameraId, rotation);
            mediaRecorder.setOrientationHint(orientationHint);
            CameraLog.info(TAG, "initMediaRecorder, prepare start");
            mediaRecorder.prepare();
            CameraLog.info(TAG, "initMediaRecorder, prepare end");
        } else {
            CameraLog.error(TAG, "initMediaRecorder, videoFileDescriptor is null");
        }
    }

    /**
     * Builds a recorder with the same settings as initMediaRecorder, but writing to a temporary
     * file path, and prepares it against a newly created persistent Surface. It then resets and
     * releases the recorder and deletes the file, keeping only inputSurface. A failed prepare is
     * printed and the cleanup still runs. Any earlier inputSurface is replaced, not reused.
     */
    public void prepareVideoSurface() {
        CameraLog.info(TAG, "prepareVideoSurface");
        MediaRecorder mediaRecorderTmp = new MediaRecorder();
        mediaRecorderTmp.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorderTmp.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorderTmp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        inputSurface = MediaCodec.createPersistentInputSurface();
        mediaRecorderTmp.setInputSurface(inputSurface);
        mediaRecorderTmp.setVideoEncodingBitRate(10000000);
        mediaRecorderTmp.setVideoFrameRate(30);
        mediaRecorderTmp.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorderTmp.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorderTmp.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        orientationHint = CameraUtils.getOutputOrientation(context, cameraId, rotation);
        mediaRecorderTmp.setOrientationHint(orientationHint);
        File videoTempFile = new File(CameraUtils.newVideoFilePath());
        mediaRecorderTmp.setOutputFile(videoTempFile.getAbsolutePath());
        try {
            mediaRecorderTmp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaRecorderTmp.reset();
        mediaRecorderTmp.release();
        CameraUtils.deleteFile(videoTempFile);
    }

    /**
     * Returns 1 after a successful stop and 0 when not recording or when stop fails. videoUri is
     * cleared whenever a stop is attempted.
     */
    public synchronized int stopRecording() {
        int result = 0;
        if (videoUri == null) {
            CameraLog.debug(TAG, "stopVideoRecord, mNextVideoAbsolutePathUri is null, so return");
            return 0;
        }
        CameraLog.debug(TAG, "stopVideoRecord, mNextVideoAbsolutePathUri: " + videoUri);
        try {
            // Calling stop and then reset returns the recorder to its idle state. It is not
            // released here; the next start releases and replaces it anyway.
            mediaRecorder.stop();
            mediaRecorder.reset();
            videoUri = null;
            if (videoFileDescriptor != null) {
                videoFileDescriptor.close();
            }
            result = 1;
        } catch (Exception e) {
            CameraLog.error(TAG, "stopVideoRecord failed: " + e);
            // On failure the recorder is dropped entirely, unlike the success path, which keeps
            // it.
            release();
            videoUri = null;
            closeVideoFileDescriptor();
        }
        return result;
    }
}
