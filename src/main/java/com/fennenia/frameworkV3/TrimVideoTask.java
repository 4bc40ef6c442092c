package com.fennenia.frameworkV3;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Trims a video file in place, off the UI thread, without re-encoding: the kept part starts at
 * startTime seconds plus startFrames video frames and leaves out the last endFrames video frames.
 * It starts on the key frame at or before that point, so that the file still decodes. A path that
 * starts with "/" but is not under the files dir is taken relative to it, as in
 * DDMCommon.GetVideoDuration. The file is left as it was when nothing would be kept.
 */
class TrimVideoTask extends AsyncTask<Integer, Integer, Integer> {
    private final String videoFileName;
    private final float startTime;
    private final int startFrames;
    private final int endFrames;

    TrimVideoTask(String videoFileName, float startTime, int startFrames, int endFrames) {
        this.videoFileName = videoFileName;
        this.startTime = startTime;
        this.startFrames = startFrames;
        this.endFrames = endFrames;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        String homePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        String path = videoFileName.startsWith(File.separator) && !videoFileName.startsWith(homePath) ? homePath + videoFileName : videoFileName;
        File trimmed = new File(path + ".trim");
        try {
            // The video frames' times and key flags decide the kept range [from, to).
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int videoTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/"))
                    videoTrack = i;
            }
            if (videoTrack < 0) {
                extractor.release();
                return 0;
            }
            extractor.selectTrack(videoTrack);
            ArrayList<Long> times = new ArrayList<>();
            ArrayList<Boolean> keyFrames = new ArrayList<>();
            while (extractor.getSampleTime() >= 0) {
                times.add(extractor.getSampleTime());
                keyFrames.add((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0);
                extractor.advance();
            }
            extractor.release();

            int first = 0;
            while (first < times.size() && times.get(first) < (long) (startTime * 1000000))
                first++;
            first += startFrames;
            int end = times.size() - endFrames;
            if (first >= end)
                return 0;
            while (first > 0 && !keyFrames.get(first))
                first--;
            long from = times.get(first);
            long to = end < times.size() ? times.get(end) : Long.MAX_VALUE;

            // Every track's samples inside the range go to the new file, their times moved to 0.
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaMuxer muxer = new MediaMuxer(trimmed.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < muxerTracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            muxer.setOrientationHint(DDMCommon.GetVideoDegree(path));
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                long time = extractor.getSampleTime();
                if (time >= from && time < to) {
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.set(0, size, time - from, flags);
                    muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
            muxer.release();
            extractor.release();
            return trimmed.renameTo(new File(path)) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            trimmed.delete();
            return 0;
        }
    }
}
