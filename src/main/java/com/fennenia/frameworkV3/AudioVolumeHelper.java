/*
 * Builds a coarse loudness envelope for an audio file and reports the level that matches the
 * elapsed playback time. The constructor opens a MediaExtractor on a packaged asset or on a file
 * under the app's files directory. It reads a raw PCM track directly, or hands any other MIME type
 * to InitializeWithAAC to decode. It then reduces the bytes to one peak value per twentieth of a
 * second. startVolumeDetect records a start time, and GetVolumeAtPosition maps the time elapsed
 * since then to one of those peak values.
 */
package com.fennenia.frameworkV3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioVolumeHelper {
    /**
     * Holds a byte count while reading, then is divided by mBytesPerSample, so it ends as a count
     * of sample frames across all channels.
     */
    int mTotalSamples = 0;
    int mSampleRate = 44100;
    int mChannelCount = 1;
    int mBytesPerSample = 2;
    /**
     * Holds one scaled peak per frame of samplesPerFrame samples. The constructor fills it once
     * the data has been read.
     */
    short[] frameValue;
    int frameCount;
    long startTime;

    boolean mInitialized;
    MediaExtractor mExtractor = null;
    /**
     * The constructor overwrites this with mSampleRate/20.
     */
    int samplesPerFrame = 100;

    int[] maxValues = new int[4];

    /**
     * A path starting with audio is opened as an asset, and a path inside getFilesDir is opened
     * directly. Any other path leaves mInitialized false.
     */
    public AudioVolumeHelper(String filePath) {
        mExtractor = new MediaExtractor();
        boolean result = false;
        ByteBuffer dst = null;
        long fileSize = 0;
        try {
            if (filePath.startsWith("audio")) {
                AssetFileDescriptor fd = DDMActivity.sInstance.getAssets().openFd(filePath);
                mExtractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fileSize = fd.getLength();
                fd.close();
                result = true;
            } else if (filePath.startsWith(DDMActivity.sInstance.getFilesDir().getAbsolutePath() + File.separator)) {
                mExtractor.setDataSource(filePath);
                result = true;
                fileSize = new File(filePath).length();
            }
        } catch (Exception e) {
        }

        mInitialized = result;
        // When opening fails, the extractor is released and the constructor returns before
        // frameValue is built.
        if (!mInitialized) {
            Log.e("AudioVolumeHelper", "failed to create MediaExtractor for " + filePath);
            mExtractor.release();
            return;
        }
        int numtracks = mExtractor.getTrackCount();
        // WARNING: this assumes that there is only one track in a wave file: if not, this fix needs to be expanded
        for (int i = 0; i < numtracks; ++i) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Raw PCM is read as is, and every other MIME type goes through the decoder.
            if (mime.equalsIgnoreCase("audio/raw")) {
                mExtractor.selectTrack(i);
                mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                long durationUs = format.getLong(MediaFormat.KEY_DURATION);
                // Estimates bytes per sample frame from the file size minus 44 bytes, divided by
                // the sample count. For example, a 176444-byte file at 44100 Hz lasting 1 s gives
                // 176400/44100 + 0.2, which truncates to 4.
                mBytesPerSample = (int)((fileSize-44) / (mSampleRate * durationUs/1000000.0f) + 0.2f);
                mTotalSamples = 0;
                // Sizes the buffer to the whole file plus 1024 bytes, so each read at offset
                // mTotalSamples fits.
                dst = ByteBuffer.allocate((int) (fileSize + 1024));
                int sampleSize = 0;
                do {
                    // Appends each chunk at the running byte offset. A negative size means there
                    // is no more data.
                    sampleSize = mExtractor.readSampleData(dst, mTotalSamples);
                    if (sampleSize < 0) {
                        break;
                    }
                    mTotalSamples += sampleSize;
                } while (mExtractor.advance());
            } else {
                dst = InitializeWithAAC(format, mime);
                // A null decode result marks the helper uninitialized and ends construction.
                if (dst == null) {
                    result = false;
                    mInitialized = result;
                    mExtractor.release();
                    return;
                }
            }
        }
        mExtractor.release();

        byte[] bytes = dst.array();//getting the reference of the sound bytes in the the bytes array.
        // Converts bytes to sample frames. For example, 88200 bytes at 2 bytes per frame gives
        // 44100.
        mTotalSamples /= mBytesPerSample;
        // Example: 44100/20 = 2205.
        samplesPerFrame = mSampleRate/20; // want 20 frames/sec
        // Only whole frames count, and trailing samples short of a frame are dropped. For example,
        // 44100 samples at 2205 per frame gives 20.
        frameCount = mTotalSamples / samplesPerFrame;
        frameValue = new short[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            // Byte offset just past frame i. The inner loop inspects only the last byte of each
            // sample frame.
            int last = mBytesPerSample * samplesPerFrame * (i + 1);
            int maximum = 0;
            // peak of the most significant byte of each sample in the frame
            for (int j = mBytesPerSample * samplesPerFrame * i + (mBytesPerSample - 1); j < last; j += mBytesPerSample)
                if (Math.abs(bytes[j]) > maximum)
                    maximum = Math.abs(bytes[j]);
            // The peak byte magnitude is at most 128, and dividing it by 12 gives values from 0 to
            // 10.
            frameValue[i] = (short) (maximum / 12);
        }
        // Success requires at least one sample frame after decoding.
        result = mTotalSamples > 0;
        mInitialized = result;
        if (!result) {
            Log.e("AudioVolumeHelper", "failed to read sample data for " + filePath);
        }
    }

    /**
     * GetVolumeAtPosition measures elapsed time from this timestamp.
     */
    void startVolumeDetect() {
        // get current time
        startTime = System.currentTimeMillis();
    }

    public int GetVolumeAtPosition() {
        // get time elapsed
        long time = System.currentTimeMillis() - startTime;
        // Converts elapsed milliseconds to a frame index. For example, 1500 ms at 44100 Hz with
        // 2205 samples per frame gives 66150/2205 = 30.
        int frameNum = (int) (time * mSampleRate / 1000 / samplesPerFrame);
        // Times past the end return the last frame's value.
        if (frameCount <= frameNum)
            frameNum = frameCount - 1;
        return frameValue[frameNum];
    }

    /**
     * Decodes the track with MediaCodec into one heap buffer of PCM and returns it. It sets
     * mChannelCount and mSampleRate, leaves mTotalSamples as a byte count and sets a guessed
     * mBytesPerSample. It returns null on IOException.
     */
    public ByteBuffer InitializeWithAAC(MediaFormat format, String mime) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // assume only one stream
            mExtractor.selectTrack(0);

            long durationUs = format.getLong(MediaFormat.KEY_DURATION);
            // Sizes the buffer for 16-bit PCM over the reported duration. For example, 2 channels
            // × 44100 Hz × 1 s × 2 bytes gives 176400, plus 1024 spare bytes.
            long capacityNeeded = ((long) mChannelCount * mSampleRate * durationUs / 1000000) * (16 / 8);
            ByteBuffer decoded = ByteBuffer.allocate((int) (capacityNeeded + 1024));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    // Waits up to 10 ms for a free input slot. Without one, this pass only polls
                    // for output.
                    int inputBufIndex = codec.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                        int sampleSize =
                                mExtractor.readSampleData(dstBuf, 0 /* offset */);

                        long presentationTimeUs = 0;

                        // A negative size ends the input. An empty buffer flagged as end of stream
                        // is queued, so the decoder flushes and later reports output EOS.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = mExtractor.getSampleTime();
                        }

                        codec.queueInputBuffer(inputBufIndex,
                                0, //offset
                                sampleSize,
                                presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!sawInputEOS) {
                            mExtractor.advance();
                        }
                    } else {
                        Log.e("alex", "inputBufIndex " + inputBufIndex);
                    }
                } // !sawInputEOS

                // collect the decoded PCM output

                int res = codec.dequeueOutputBuffer(info, 10000);
                // Copies the filled output bytes into decoded, then returns the buffer to the
                // codec. The loop ends once output carries the EOS flag.
                if (res >= 0) {
                    ByteBuffer buf = codecOutputBuffers[res];
                    byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    buf.clear();
                    decoded.put(chunk,0,info.size);
                    codec.releaseOutputBuffer(res, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("AudioVolumeHelper", "saw output EOS.");
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached output array is refreshed so that later indices point into the
                    // current buffers.
                    codecOutputBuffers = codec.getOutputBuffers();

                    Log.i("AudioVolumeHelper", "output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    Log.i("AudioVolumeHelper", "output format has changed to " + outFormat);
                } else {
                    Log.i("AudioVolumeHelper", "dequeueOutputBuffer returned " + res);
                }
            }

            Log.d("AudioVolumeHelper", "stopping..." + decoded.position());
            codec.stop();
            mTotalSamples = decoded.position();
            // guess the bytes per sample from the decoded length compared to the expected length
            mBytesPerSample = 2;
            // If fewer bytes were decoded than 1.2 × channels × rate × seconds, the data is
            // treated as 8-bit. For example, stereo at 44100 Hz for 1 s sets a threshold of
            // 105840, so 176400 decoded bytes keeps 2 bytes per sample.
            long minExpectedLength = (long) (mChannelCount * mSampleRate * durationUs / 1000000 * 1.2);
            if (minExpectedLength > mTotalSamples) {
                mBytesPerSample = 1;
            }
            // Converts to bytes per sample frame across all channels, for example 2 × 2 = 4.
            mBytesPerSample *= mChannelCount;

            return decoded;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The codec is released on both the success path and the failure path.
            if (codec != null)
                codec.release();
        }
        return null;
    }
}
