/*
 * Copies the first track of a video file and then the first track of an audio file into one MPEG-4
 * file with MediaMuxer. Both tracks are added before the muxer starts. All video samples are
 * written first, followed by audio samples until the audio passes the last video timestamp or runs
 * out. Each track has one reused sample buffer, and the same buffer offset is used for reading and
 * writing.
 */
package org.torravia.export;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import util.log.Logger;

/**
 * Combines the first track of a video file and the first track of an audio file into one MPEG-4 file.
 */
class MediaMuxerTask {
    private File videoFile;
    private File audioFile;
    private File outputFile;

    MediaMuxerTask(File videoFile, File audioFile, File outputFile) {
        this.videoFile = videoFile;
        this.audioFile = audioFile;
        this.outputFile = outputFile;
    }

    public void mux() throws IOException {
        MediaMuxer mediaMuxer = new MediaMuxer(outputFile.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(videoFile.getAbsolutePath());
        Logger.debug("Video Extractor Track Count " + videoExtractor.getTrackCount());
        // An extractor returns samples only from selected tracks, so without this the reads would
        // yield nothing.
        videoExtractor.selectTrack(0); // <- very important
        final MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
        // MediaMuxer accepts tracks only before start(), so both tracks are added during setup.
        final int videoTrackNum = mediaMuxer.addTrack(videoFormat);
        Logger.debug("Video Format " + videoFormat.toString());
        // 1 << 18 = 262144 bytes, reused for every video sample.
        ByteBuffer videoInputBuffer = ByteBuffer.allocate(1 << 18);
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // --- Audio set up
        MediaExtractor audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(audioFile.getAbsolutePath());
        Logger.debug("Audio Extractor Track Count " + audioExtractor.getTrackCount());
        audioExtractor.selectTrack(0); // <- very important
        final MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
        final int audioTrackNum = mediaMuxer.addTrack(audioFormat);
        Logger.debug("Audio Format " + audioFormat.toString());
        ByteBuffer audioInputBuffer = ByteBuffer.allocate(1 << 18);
        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        mediaMuxer.start();
        long frameCount = 0;
        boolean sawEOS = false; // Video until end of source
        while (!sawEOS) {
            // readSampleData writes at this offset and writeSampleData reads from info.offset, so
            // both use the same value.
            videoBufferInfo.offset = 100;
            videoBufferInfo.size = videoExtractor.readSampleData(videoInputBuffer, videoBufferInfo.offset);
            // A negative size means the extractor has no more samples.
            if (videoBufferInfo.size < 0) {
                Logger.debug("saw input EOS.");
                sawEOS = true;
                videoBufferInfo.size = 0;
            }
            else {
                videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                mediaMuxer.writeSampleData(videoTrackNum, videoInputBuffer, videoBufferInfo);
                videoExtractor.advance();
                frameCount++;
                Logger.debug("Frame ("
                        + frameCount
                        + ") Video PresentationTimeUs:"
                        + videoBufferInfo.presentationTimeUs
                        + " Flags:" + videoBufferInfo.flags
                        + " Size(KB) "
                        + videoBufferInfo.size / 1024);
            }
        }

        // At this point videoBufferInfo.presentationTimeUs holds the timestamp of the last video
        // sample written.
        sawEOS = false; // Audio until end of source or end of video
        frameCount = 0;
        while (!sawEOS) {
            frameCount++;

            audioBufferInfo.offset = 100;
            audioBufferInfo.size = audioExtractor.readSampleData(audioInputBuffer, audioBufferInfo.offset);

            // The timestamp checked here is the previous audio sample's, or 0 on the first pass,
            // so the sample that first passes the last video time is still written before the loop
            // stops.
            if (audioBufferInfo.size < 0 || audioBufferInfo.presentationTimeUs > videoBufferInfo.presentationTimeUs) {
                Logger.debug("saw input EOS.");
                sawEOS = true;
                audioBufferInfo.size = 0;
            } else {
                audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                audioBufferInfo.flags = audioExtractor.getSampleFlags();
                mediaMuxer.writeSampleData(audioTrackNum, audioInputBuffer, audioBufferInfo);
                audioExtractor.advance();
                Logger.debug("Frame ("
                        + frameCount
                        + ") Audio PresentationTimeUs:"
                        + audioBufferInfo.presentationTimeUs
                        + " Flags:" + audioBufferInfo.flags
                        + " Size(KB) "
                        + audioBufferInfo.size / 1024);
            }
        }

        // stop() completes the MPEG-4 file, so the output is not usable until it returns.
        mediaMuxer.stop();
        mediaMuxer.release();
        videoExtractor.release();
        audioExtractor.release();
    }
}
