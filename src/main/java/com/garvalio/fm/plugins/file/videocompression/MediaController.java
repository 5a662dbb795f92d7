/*
 * Re-encodes a video to a new size and bit rate. convertVideo reads the first video track with
 * MediaExtractor and decodes it, then copies each decoded frame through scale into an encoder
 * input buffer. drain takes the encoder output and writes it into an MP4 through MediaMuxer. The
 * track index that drain returns is threaded back through the loop and also serves as the end
 * signal. Only the video track is carried over, and the destination file is recorded in cachedFile
 * on success.
 */
package com.garvalio.fm.plugins.file.videocompression;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 视频压缩：解码原视频轨道，把每帧（YUV420 平面格式）缩放到新尺寸，按新码率重新编码为 H.264 写入 MP4。
 */
public class MediaController {

    /**
     * Set only after a conversion finishes successfully; a failure leaves the previous value in
     * place.
     */
    public static File cachedFile;

    private static final String MIME = "video/avc";
    /**
     * Each dequeue in the main loop waits up to 10 ms for a codec buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Volatile, so the double-checked lazy creation in getInstance publishes a fully built object.
     */
    private static volatile MediaController instance;

    public static MediaController getInstance() {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController();
                }
            }
        }
        return instance;
    }

    public boolean convertVideo(String source, File dest, int height, int width, int bitrate) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source);
            MediaFormat inFormat = null;
            // Stops at the first track whose MIME type starts with video/, which is also the only
            // track selected.
            for (int i = 0; i < extractor.getTrackCount() && inFormat == null; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(i);
                    inFormat = format;
                }
            }
            if (inFormat == null) {
                return false;
            }
            int inWidth = inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inHeight = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // 编码器要求偶数尺寸
            width -= width % 2;
            // For example, a requested 641 x 361 becomes 640 x 360.
            height -= height % 2;

            MediaFormat outFormat = MediaFormat.createVideoFormat(MIME, width, height);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // Fixed at 25 fps with a key frame every 10 seconds, fed as planar YUV420, which is
            // the layout scale writes.
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, null, null, 0);
            decoder.start();
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(dest.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            int track = -1;
            while (true) {
                // Feeds compressed samples to the decoder until the extractor runs dry, then
                // queues an empty end-of-stream buffer.
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        int encoderIndex;
                        // Draining the encoder while waiting frees its output side, so it can hand
                        // back an input buffer.
                        while ((encoderIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                            track = drain(encoder, muxer, track);
                        }
                        ByteBuffer frame = decoder.getOutputBuffer(index);
                        ByteBuffer scaled = encoder.getInputBuffer(encoderIndex);
                        int size = 0;
                        // A zero-size decoder buffer, such as a bare end-of-stream marker, is
                        // passed on as zero bytes but keeps its flag and timestamp.
                        if (info.size > 0) {
                            size = scale(frame, inWidth, inHeight, scaled, width, height);
                        }
                        decodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.queueInputBuffer(encoderIndex, 0, size, info.presentationTimeUs,
                                decodeDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        decoder.releaseOutputBuffer(index, false);
                    }
                }
                // Drained on every pass, so encoded frames reach the muxer as soon as they appear;
                // Integer.MIN_VALUE means the end-of-stream buffer has been handled.
                track = drain(encoder, muxer, track);
                if (track == Integer.MIN_VALUE) {
                    break;
                }
            }
            muxer.stop();
            cachedFile = dest;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    // 取出编码结果写入 MP4；返回轨道号，编码结束时返回 Integer.MIN_VALUE
    private int drain(MediaCodec encoder, MediaMuxer muxer, int track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Polls without waiting until the encoder has nothing ready; other status codes fall
        // through and are skipped.
        while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // The format change arrives before the first data buffer, so the track is added and
            // the muxer started before any write.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are skipped because MediaMuxer takes that data from the
                // format given to addTrack.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return Integer.MIN_VALUE;
                }
            }
        }
        return track;
    }

    // 最近邻缩放一帧 YUV420 平面数据（Y、U、V 三个平面）
    private static int scale(ByteBuffer from, int fromWidth, int fromHeight, ByteBuffer to, int width, int height) {
        // Reads from each buffer's current position and writes with absolute puts, which leave the
        // positions unchanged.
        int fromOffset = from.position();
        int toOffset = to.position();
        int plane = 0;
        for (int p = 0; p < 3; p++) {
            // Plane 0 is luma at full size; planes 1 and 2 are chroma at half width and half
            // height.
            int div = (p == 0 ? 1 : 2);
            int fw = fromWidth / div;
            int fh = fromHeight / div;
            int w = width / div;
            int h = height / div;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Nearest neighbour: target pixel (x, y) takes source column x*fw/w and row
                    // y*fh/h, so scaling 1280 down to 640 maps x = 3 to column 6.
                    to.put(toOffset + plane + y * w + x, from.get(fromOffset + (y * fh / h) * fw + x * fw / w));
                }
            }
            fromOffset += fw * fh;
            plane += w * h;
        }
        to.position(toOffset);
        // The limit marks the written bytes, which is also the returned size; for 640 x 360 that
        // is 230400 + 2 * 57600 = 345600.
        to.limit(toOffset + plane);
        return plane;
    }
}
