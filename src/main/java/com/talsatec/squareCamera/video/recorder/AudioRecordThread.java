/*
 * Captures mono 16-bit PCM from the microphone at 44.1 kHz on its own thread and feeds each block
 * read into the fragment's shared frame recorder. The loop runs while isRunning is set. When the
 * fragment's recorder is null, it loops again without reading. After stopRunning clears the flag,
 * the loop ends and the AudioRecord is stopped and released on this thread. isRecording reports
 * whether the latest pass found a recorder.
 */
package com.talsatec.squareCamera.video.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.talsatec.squareCamera.video.VideoCaptureFragment;
import com.talsatec.utils.Logger;

import java.nio.ShortBuffer;

import org.bytedeco.javacv.FrameRecorder;

public class AudioRecordThread extends Thread {

    public static final int SAMPLE_RATE = 44100;
    private static final String TAG = AudioRecordThread.class.getSimpleName();
    /**
     * Volatile so the write in stopRunning, made from another thread, is seen by the loop
     * condition.
     */
    private volatile boolean isRunning = false;
    private boolean isRecording = false;
    private VideoCaptureFragment fragment;

    public AudioRecordThread(VideoCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // set audio recorder parameters, and start recording
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // getMinBufferSize returns a size in bytes, but it is used below as a count of shorts, so
        // the buffer holds twice that many bytes.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        ShortBuffer audioData = ShortBuffer.allocate(bufferSize);

        mAudioRecord.startRecording();
        isRunning = true;
        while (isRunning) {
            if (fragment.mFrameRecorder == null) {
                isRecording = false;
                continue;
            }
            // Set on each pass that finds a recorder; isRecording() also requires isRunning.
            isRecording = true;

            // Reads directly into the buffer's backing array, so the ShortBuffer's position is not
            // advanced by the read.
            int bufferReadResult = mAudioRecord.read(audioData.array(), 0, audioData.capacity());

            if (bufferReadResult > 0) {
                // The limit is set to the number of shorts actually read, so recordSamples only
                // sees valid samples from this read.
                audioData.limit(bufferReadResult);
                try {
                    fragment.mFrameRecorder.recordSamples(audioData);
                } catch (FrameRecorder.Exception e) {
                    Logger.debug(TAG, "audioRecord:", e);
                }
            }

        }
        mAudioRecord.stop();
        mAudioRecord.release();
    }

    public void stopRunning() {
        isRunning = false;
        // Only a thread in WAITING state is interrupted; otherwise the loop notices the cleared
        // flag on its next check.
        if (this.getState() == State.WAITING) {
            this.interrupt();
        }
    }

    public boolean isRecording() {
        return isRunning && isRecording;
    }

}
