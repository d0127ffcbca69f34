package com.solmerel.voice.nw.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.solmerel.voice.nw.MainActivity;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records mono 16-bit PCM from the microphone at MainActivity.mSampleRate into a WAV file. The
 * samples are read on a thread of their own; each buffer read adds one amplitude point (its peak)
 * to MainActivity.mPointsAmplitude. The RIFF and data sizes of the header are filled in on stop.
 * Call setOutputFile, prepare, start, then stop and release; stop and release may each be called
 * again, in either order.
 */
public class ExtAudioRecorder {
    private static final String TAG = "ExtAudioRecorder";
    private static final int HEADER_SIZE = 44;
    // One buffer read, and so one amplitude point, covers 20 ms of sound.
    private static final int READS_PER_SECOND = 50;

    private AudioRecord mAudioRecord;
    private RandomAccessFile mFile;
    private String mFilePath;
    private Thread mThread;
    private volatile boolean mIsRecording = false;
    private int mSampleRate;
    private int mPayloadSize;

    /**
     * Creates a recorder.
     *
     * @param context    Context
     * @param compressed only the uncompressed (WAV) recording is offered, so callers pass false
     * @return a new recorder
     */
    public static ExtAudioRecorder getInstanse(Context context, boolean compressed) {
        return new ExtAudioRecorder(MainActivity.mSampleRate);
    }

    private ExtAudioRecorder(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Sets the WAV file to write.
     *
     * @param path File path
     */
    public void setOutputFile(String path) {
        mFilePath = path;
    }

    /**
     * Opens the microphone and writes a header with empty sizes to the output file.
     */
    public void prepare() {
        try {
            int frameSamples = mSampleRate / READS_PER_SECOND;
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSamples * 2 * 4);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord could not be initialized");
                mAudioRecord.release();
                mAudioRecord = null;
                return;
            }
            mFile = new RandomAccessFile(mFilePath, "rw");
            mFile.setLength(0);
            mFile.write(header(0));
            mPayloadSize = 0;
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            release();
        }
    }

    /**
     * Starts recording on a new thread. Does nothing unless prepare succeeded.
     */
    public void start() {
        if (mAudioRecord == null || mFile == null || mIsRecording) return;
        mAudioRecord.startRecording();
        mIsRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[mSampleRate / READS_PER_SECOND];
                byte[] bytes = new byte[buffer.length * 2];
                while (mIsRecording) {
                    int read = mAudioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0) continue;
                    int peak = 0;
                    for (int i = 0; i < read; i++) {
                        peak = Math.max(peak, Math.abs((int) buffer[i]));
                        bytes[i * 2] = (byte) buffer[i];
                        bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                    }
                    try {
                        mFile.write(bytes, 0, read * 2);
                        mPayloadSize += read * 2;
                    } catch (IOException e) {
                        Log.e(TAG, "write failed", e);
                        return;
                    }
                    MainActivity.mPointsAmplitude.add(peak);
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Stops recording, waits for the thread, fills in the header sizes and closes the file.
     */
    public void stop() {
        if (!mIsRecording) return;
        mIsRecording = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        try {
            mFile.seek(0);
            mFile.write(header(mPayloadSize));
            mFile.close();
        } catch (IOException e) {
            Log.e(TAG, "closing the file failed", e);
        }
        mFile = null;
    }

    /**
     * Stops recording if it runs and frees the microphone.
     */
    public void release() {
        stop();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                Log.e(TAG, "closing the file failed", e);
            }
            mFile = null;
        }
    }

    /**
     * The 44-byte header of a mono 16-bit PCM WAV file holding dataSize bytes of samples.
     */
    private byte[] header(int dataSize) {
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1); // PCM
        putShort(h, 22, 1); // mono
        putInt(h, 24, mSampleRate);
        putInt(h, 28, mSampleRate * 2); // byte rate
        putShort(h, 32, 2); // block align
        putShort(h, 34, 16); // bits per sample
        putText(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) b[at + i] = (byte) text.charAt(i);
    }

    private static void putInt(byte[] b, int at, int value) {
        putShort(b, at, value);
        putShort(b, at + 2, value >> 16);
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }
}
