package org.torravia.export;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import util.log.Logger;

/**
 * Encodes the frames of an {@link Export} to an H.264 video in an MPEG-4 file. Frames are pulled
 * one at a time with Export.getFrame, converted to YUV 4:2:0 semi-planar (NV12) and fed to the
 * encoder; the encoded samples are written with MediaMuxer. A cancelled export ends the stream
 * early.
 */
class VideoExporter {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000;
    /** One key frame per second. */
    private static final int I_FRAME_INTERVAL = 1;

    private Export export;
    private String outputPath;
    private int width;
    private int height;
    private int frameCount;
    private int fps;

    VideoExporter(Export export, String outputPath, int width, int height, int frameCount, int fps) {
        this.export = export;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.fps = fps;
    }

    /**
     * Runs the encoder until frameCount frames are written or the export is cancelled. Width and
     * height must be even.
     */
    public void encode() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // An eighth of a bit per pixel and frame, e.g. 1280x720 at 30 fps gives about 3.5 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            int[] pixels = new int[width * height];
            byte[] yuv = new byte[width * height * 3 / 2];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int trackIndex = -1;
            boolean muxerStarted = false;
            boolean inputDone = false;
            boolean outputDone = false;
            int frame = 0;

            while (!outputDone) {
                if (!inputDone) {
                    int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        long presentationTimeUs = frame * 1000000L / fps;
                        if (frame >= frameCount || export.isCancelled()) {
                            encoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            Bitmap bitmap = export.getFrame(frame);
                            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                            toNv12(pixels, yuv);
                            ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
                            inputBuffer.clear();
                            inputBuffer.put(yuv);
                            encoder.queueInputBuffer(inputIndex, 0, yuv.length, presentationTimeUs, 0);
                            frame++;
                        }
                    }
                }

                int outputIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format carries the codec specific data, so the track is added now.
                    trackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Already passed to the muxer with the output format.
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        muxer.writeSampleData(trackIndex, outputBuffer, info);
                    }
                    encoder.releaseOutputBuffer(outputIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            Logger.debug("Encoded %d frames to %s", frame, outputPath);

            encoder.stop();
            if (muxerStarted) {
                muxer.stop();
            }
        } finally {
            encoder.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Converts ARGB pixels to NV12: the full-size Y plane, then one interleaved U and V pair for
     * each 2x2 block (BT.601, limited range).
     */
    private void toNv12(int[] argb, byte[] yuv) {
        int yIndex = 0;
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[yIndex];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                yuv[yIndex++] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
