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
 * It starts on the key frame at or before that point, where there is one, so that the file still
 * decodes. A path that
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
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int videoTrack = -1;
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/"))
                    videoTrack = i;
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            if (videoTrack < 0) {
                extractor.release();
                return 0;
            }

            // The video frames' times and key flags decide the kept frames [first, end).
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            extractor.selectTrack(videoTrack);
            ArrayList<Long> times = new ArrayList<>();
            ArrayList<Boolean> keyFrames = new ArrayList<>();
            while (extractor.readSampleData(buffer, 0) >= 0) {
                times.add(extractor.getSampleTime());
                keyFrames.add((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0);
                buffer.clear();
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
            int keyFrame = first;
            while (keyFrame >= 0 && !keyFrames.get(keyFrame))
                keyFrame--;
            if (keyFrame >= 0)
                first = keyFrame;
            long from = times.get(first);
            long to = end < times.size() ? times.get(end) : Long.MAX_VALUE;

            // The kept video frames, and the other tracks' samples inside [from, to), go to the new
            // file with their times moved to 0.
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaMuxer muxer = new MediaMuxer(trimmed.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < muxerTracks.length; i++) {
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.setOrientationHint(DDMCommon.GetVideoDegree(path));
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int videoFrame = 0;
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                int track = extractor.getSampleTrackIndex();
                long time = extractor.getSampleTime();
                boolean keep = track == videoTrack ? videoFrame >= first && videoFrame < end : time >= from && time < to;
                if (track == videoTrack)
                    videoFrame++;
                if (keep) {
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.set(0, size, time - from, flags);
                    muxer.writeSampleData(muxerTracks[track], buffer, info);
                }
                buffer.clear();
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
