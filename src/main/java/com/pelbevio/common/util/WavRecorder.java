/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone into a WAV file. The constructor sizes
 * the buffers and registers a periodic position listener on an AudioRecord. start writes a 44-byte
 * header with zero size fields and begins recording. Then, once per notification period, the
 * listener reads one buffer, appends it to the file, counts its bytes and reports a decibel level.
 * stop2 stops the recorder and writes the real sizes into the header, and state moves from
 * INITIALIZING to RECORDING to STOPPED, or to ERROR on failure.
 */
package com.pelbevio.common.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavRecorder {
    private static final String TAG = WavRecorder.class.getName();
    private int sampleRate;
    private short bitsPerSample;
    private short channels;
    public enum RecordingState {
        INITIALIZING,
        RECORDING,
        STOPPED,
        ERROR
    };
    /**
     * Public and set by every step. start acts only from INITIALIZING or STOPPED, and stop2 acts
     * only from RECORDING.
     */
    public RecordingState state;

    private int audioSource;
    private int audioFormat;
    private int channelConfig;

    private byte[] buffer;
    private int samplesPerPeriod;
    private int bufferSize;
    /**
     * Counts the audio bytes appended since start; stop2 writes this count into the header.
     */
    private int bytesWritten;

    private AudioRecord recorder = null;
    private String filePath = null;
    private RandomAccessFile file;
    private AmplitudeListener amplitudeListener;

    public interface AmplitudeListener {
        public void onAmplitude(double db);
    }

    public WavRecorder(String filePath, AmplitudeListener amplitudeListener) {
        this.amplitudeListener = amplitudeListener;
        this.sampleRate = 8000;
        this.audioSource = MediaRecorder.AudioSource.MIC;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        try
        {
            // With the constants above, these give 16 bits and 1 channel.
            this.bitsPerSample = (short)(this.audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8);
            this.channels = (short)(this.channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2);
            this.filePath = filePath;

            // Calculating the size of the buffer and the period (how often an event is generated), period is 120 ms
            this.samplesPerPeriod = this.sampleRate * 120 / 1000;
            // samplesPerPeriod is 8000 × 120 / 1000 = 960, so this gives 960 × 2 × 16 × 1 / 8 =
            // 3,840 bytes, which holds two periods of 1,920 bytes each.
            this.bufferSize = this.samplesPerPeriod * 2 * this.bitsPerSample * this.channels / 8;
            // When the device minimum is larger, the period is recomputed as half the enlarged
            // buffer, counted in samples, which keeps the two-periods-per-buffer ratio.
            if (bufferSize < AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig,this.audioFormat))
            {
                // Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig,this.audioFormat);
                // Set frame period and timer interval accordingly
                samplesPerPeriod = bufferSize / (2 * bitsPerSample * channels / 8 );
            }

            this.recorder = new AudioRecord(
                this.audioSource,
                this.sampleRate,
                this.channelConfig,
                this.audioFormat,
                this.bufferSize);

            // Any failure here lands in the catch and sets ERROR. start then does nothing, because
            // it only proceeds from INITIALIZING or STOPPED.
            if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED)
                throw new Exception("AudioRecord initialization failed");

            // positionListener is a field initializer, which Java runs before this constructor
            // body, so it is already set here. It fires every samplesPerPeriod frames once
            // recording starts.
            this.recorder.setRecordPositionUpdateListener(this.positionListener);
            this.recorder.setPositionNotificationPeriod(this.samplesPerPeriod);

            this.state = RecordingState.INITIALIZING;
        }

        catch (Exception e) {
            Log.e(WavRecorder.TAG, e.getMessage());
            this.state = RecordingState.ERROR;
        }
    }

    private android.media.AudioRecord.OnRecordPositionUpdateListener positionListener =
        new  AudioRecord.OnRecordPositionUpdateListener() {
            public void onPeriodicNotification(AudioRecord recorder) {

                // Reads one period, buffer.length bytes, into the buffer created by
                // writeWavHeader. bytesWritten then adds the full length rather than the count
                // that read returns.
                WavRecorder.this.recorder.read(buffer, 0, buffer.length); // Fill buffer
                try
                {
                    file.write(buffer);
                    bytesWritten += buffer.length;
                }
                catch (IOException e) {
                    Log.e(WavRecorder.TAG, e.getMessage());
                }

                if(WavRecorder.this.amplitudeListener != null) {
                    // The level is computed from the same buffer just written, so listeners get
                    // one level per period.
                    double decibel = WavRecorder.this.calculateDecibel(WavRecorder.this.buffer);
                    WavRecorder.this.amplitudeListener.onAmplitude(decibel);
                }
            }
            public void onMarkerReached(AudioRecord recorder) {
                // NOT USED
            }
    };

    /**
     * 根据缓存的音频数据计算音量（分贝），无声时返回0
     * @param buffer
     * @return
     */
    public double calculateDecibel(byte[] buffer) {
        // Sums the squares of 16-bit samples, takes the root mean square over buffer.length / 2
        // samples and converts it to decibels plus 100. For example, a ratio of 0.01 gives 20 ×
        // (−2) + 100 = 60.
        float sumVolume = 0.0f;

        // 平方和
        for (int v = 0; v + 1 < buffer.length; v += 2) {
            // Each pair of bytes is one little-endian 16-bit sample, so the ratio stays at or
            // below 1.
            short sample = (short) ((buffer[v] & 0xff) | (buffer[v + 1] << 8));
            sumVolume += sample * sample;
        }

        // 平方和除以数据总长度后开方，再相对于32768归一化
        float ratio = (float) Math.sqrt(sumVolume / (buffer.length / 2)) / 32768;
        float volume = 0.0f;
        // log10(0) is negative infinity, so silence is kept at 0 instead.
        if(ratio > 0) {
            // The +100 offset maps a ratio of 1 to 100.
            volume = (float) (20 * Math.log10(ratio)) + 100.0f;
        }
        return volume;
    }

    private void writeWavHeader() {
        try
        {
            // Needs both conditions. A null path or an uninitialized recorder sets ERROR without
            // opening a file.
            boolean success = (this.recorder.getState() == AudioRecord.STATE_INITIALIZED)
                & (this.filePath != null);

            if (success)
            {
                // Open file
                this.file = new RandomAccessFile(this.filePath, "rw");
                // Truncates any older content so that the new header starts at offset 0.
                this.file.setLength(0);

                // Write WAV header
                this.file.writeBytes("RIFF");
                // Placeholder for the RIFF chunk size at offset 4, filled in by stop2.
                this.file.writeInt(0);
                this.file.writeBytes("WAVE");
                this.file.writeBytes("fmt ");
                // 16 is the fmt chunk size, and the 1 that follows marks uncompressed PCM.
                this.file.writeInt(Integer.reverseBytes(16));
                this.file.writeShort(Short.reverseBytes((short) 1));
                this.file.writeShort(Short.reverseBytes(this.channels));
                this.file.writeInt(Integer.reverseBytes(this.sampleRate));
                // Byte rate is 8000 × 16 × 1 / 8 = 16,000 bytes per second. The next field, block
                // align, is 1 × 16 / 8 = 2 bytes per frame.
                this.file.writeInt(Integer.reverseBytes(this.sampleRate * this.bitsPerSample * this.channels / 8));
                this.file.writeShort(Short.reverseBytes((short)(this.channels * this.bitsPerSample / 8)));
                this.file.writeShort(Short.reverseBytes(this.bitsPerSample));
                this.file.writeBytes("data");
                // Placeholder for the data size at offset 40; the header ends at 44 bytes.
                this.file.writeInt(0);

                // Create the read buffer for one period
                this.buffer = new byte[this.samplesPerPeriod * this.bitsPerSample/8 * this.channels];
            }
            else {
                Log.e(WavRecorder.TAG, "prepare() method called on uninitialized recorder");
                state = RecordingState.ERROR;
            }
        }
        catch(Exception e) {
            Log.e(WavRecorder.TAG, e.getMessage());
            state = RecordingState.ERROR;
        }
    }

    public void start() {
        // A finished recording is closed and its file deleted before the header is written again,
        // so each start produces a fresh file.
        if(state == RecordingState.STOPPED) {
            try {
                if(file != null) {
                    file.close();
                }
                File f = new File(this.filePath);
                f.delete();
                state = RecordingState.INITIALIZING;
            }catch (IOException e) {
                Log.e(WavRecorder.TAG, e.getMessage());
                state = RecordingState.ERROR;
            }
        }

        if (this.state == RecordingState.INITIALIZING) {
            this.writeWavHeader();
            // writeWavHeader reports failure only through state.
            if (this.state == RecordingState.ERROR) {
                return;
            }
            this.bytesWritten = 0;
            this.recorder.startRecording();
            // This first read is neither written to the file nor counted in bytesWritten.
            this.recorder.read(this.buffer,0,this.buffer.length);
            this.state = RecordingState.RECORDING;
        }
    }

    public void stop2() {
        if (this.state == RecordingState.RECORDING) {
            this.recorder.stop();
            this.state = RecordingState.STOPPED;
            try {
                // Write size to RIFF header
                this.file.seek(4);
                // The RIFF size is the file length minus 8, which is 36 header bytes plus the
                // data. For example, 19,200 data bytes gives 19,236.
                this.file.writeInt(Integer.reverseBytes(36+this.bytesWritten));
                // Write size to Subchunk2Size field
                this.file.seek(40);
                this.file.writeInt(Integer.reverseBytes(this.bytesWritten));
                // Close the file
                this.file.close();
            }
            catch(java.io.IOException e) {
                Log.e(WavRecorder.TAG, "I/O exception occured while closing output file");
                state = RecordingState.ERROR;
            }
        }
        else {
            // Calling this outside RECORDING, including a second call, moves state to ERROR, after
            // which start no longer proceeds.
            Log.e(WavRecorder.TAG, "stop() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    /**
     * Frees the AudioRecord, which cannot record after this.
     */
    public void release(){
        if(this.recorder != null){
            this.recorder.release();
        }
    }
}
