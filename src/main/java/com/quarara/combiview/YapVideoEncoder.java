/*
 * Turns a sequence of bitmaps from an IYapVideoProvider into an H.264 track inside an MP4 file.
 * start() pulls the frames in order and converts each to NV12 bytes with toNV12. It feeds them to
 * a MediaCodec encoder through queue() and moves the encoded output to a MediaMuxer through
 * drain(); queue and drain call each other so neither side stalls. The codec is created from the
 * first usable frame, and the muxer track is added only when the codec reports its output format;
 * track >= 0 marks that the muxer was started.
 */
package com.quarara.combiview;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;

/**
 * Encodes the provider's bitmaps as H.264 into an MP4 file. start() blocks on the calling thread.
 * The first non-null frame fixes the size; null frames are skipped. Setting isRunning to false
 * stops taking frames, and the frames already encoded are still written out as a complete file.
 */
public class YapVideoEncoder
{
    /**
     * Frames per second: it sets both the presentation times and the encoder's rate, and it must
     * not be zero because timestamps divide by it.
     */
    public int mFrameRate = 10;
    /**
     * Volatile, so a stop request written from another thread is seen by the loop in start().
     */
    public volatile boolean isRunning = true;

    private final IYapVideoProvider provider;
    private final File out;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format. The finally block stops the muxer only
     * once a track exists, because stopping a MediaMuxer that was never started throws.
     */
    private int track = -1;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public YapVideoEncoder(IYapVideoProvider provider, File out)
    {
        this.provider = provider;
        this.out = out;
    }

    public void start()
    {
        try
        {
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int n = provider.size(), w = 0, h = 0, frames = 0;
            for (int i = 0; i < n && isRunning; i++)
            {
                Bitmap bmp = (Bitmap) provider.next();
                if (bmp != null)
                {
                    if (codec == null)
                    {
                        // Clearing the low bit rounds odd sizes down to even, as 4:2:0 chroma
                        // needs even dimensions: 641x481 becomes 640x480.
                        w = bmp.getWidth() & ~1;
                        h = bmp.getHeight() & ~1;
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        // About three bits per pixel per second: 640x480 gives 921600 bit/s.
                        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 3);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
                        // One key frame per second of video.
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        codec.start();
                    }
                    // Later frames of another size are scaled to w x h, and so is a first frame
                    // whose size was rounded down, so that toNV12 can read w x h pixels.
                    if (bmp.getWidth() != w || bmp.getHeight() != h)
                    {
                        bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    }
                    byte[] yuv = toNV12(bmp, w, h);
                    // Timestamps count only encoded frames, so skipped nulls leave no gap: at 10
                    // fps the fourth encoded frame sits at 300000 µs.
                    queue(yuv, frames++ * 1000000L / mFrameRate, 0);
                    drain(false);
                }
                // Progress advances for every slot, null or not: with n = 4 the second call
                // reports 0.5.
                provider.progress((i + 1) / (float) n);
            }
            if (codec != null)
            {
                // Queues an empty end-of-stream buffer one frame after the last, and drain(true)
                // then blocks until the encoder emits its own end-of-stream output. If no frame
                // was non-null, nothing was configured and this step is skipped.
                queue(new byte[0], frames * 1000000L / mFrameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        }
        catch (Exception e)
        {
            // Errors are only logged, and the finally block still releases whatever was created.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (codec != null)
                {
                    codec.stop();
                    codec.release();
                }
                if (muxer != null)
                {
                    if (track >= 0) muxer.stop();
                    muxer.release();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void queue(byte[] data, long timeUs, int flags)
    {
        int index;
        // While no input buffer frees up within 10 ms, draining output lets the encoder hand back
        // buffers instead of waiting on a full output queue.
        while ((index = codec.dequeueInputBuffer(10000)) < 0)
        {
            drain(false);
        }
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
    }

    /** Moves encoded output to the muxer; with end set, waits for the end-of-stream buffer. */
    private void drain(boolean end)
    {
        while (true)
        {
            int index = codec.dequeueOutputBuffer(info, 10000);
            // With end unset there is nothing more to take now; with end set, the loop keeps
            // polling until end-of-stream.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (!end) return;
            }
            else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // The output format carries the codec's setup data, so the track is added and the
                // muxer started only here, before any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            }
            else if (index >= 0)
            {
                // Codec-config buffers are skipped because their data is already in the track
                // format; samples that arrive before the track exists are dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0)
                {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /** ARGB to YUV 4:2:0 with one plane of Y followed by interleaved U and V (BT.601). */
    private static byte[] toNV12(Bitmap bmp, int w, int h)
    {
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // A Y plane of w*h bytes is followed by w/2 * h/2 U,V pairs, which is w*h/2 bytes: 4x2
        // pixels give 8 + 4 = 12 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int p = argb[y * w + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // Fixed-point BT.601, with +128 for rounding: white gives ((220*255+128)>>8)+16 =
                // 235, and black gives 16.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged,
                // and alpha is ignored.
                if ((y & 1) == 0 && (x & 1) == 0)
                {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
