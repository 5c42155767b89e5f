/*
 * Encodes frames that reach a MediaCodec H.264 encoder through its input Surface, writing them
 * into an MP4 at a fixed path in the private folder. The constructor configures and starts the
 * encoder and creates the muxer. drainEncoder moves encoded buffers into the muxer and, when
 * passed true, flushes to end of stream; release then stops and frees both. The muxer track is
 * added only when the encoder reports its output format, and sample timestamps are tracked to
 * derive the recorded span.
 */
package cool.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

public class Recorder {

   public static final String MIME_TYPE = "video/avc";

   private MediaCodec mediaCodec;
   private final Surface inputSurface;
   private MediaMuxer mediaMuxer;
   private int trackIndex = -1;
   private boolean muxerStarted = false;

   private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

   private final File outputFile;

   private long startTimeStamp;
   private long duration;

   public Recorder(int contentWidth, int contentHeight) throws Throwable {
      // Every instance writes to this same file name in the private folder.
      outputFile = new File(Blaster.getPrivateFolder(), "new_tmp.mp4");
      MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, contentWidth, contentHeight);
      // COLOR_FormatSurface is required so the encoder can take its input from createInputSurface.
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      // 15 Mbit/s at 30 fps, with a key frame every 5 seconds.
      format.setInteger(MediaFormat.KEY_BIT_RATE, 15 * 1_000_000);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
      mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
      mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      // The input surface must be created after configure and before start.
      inputSurface = mediaCodec.createInputSurface();
      mediaCodec.start();
      mediaMuxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
   }

   /**
    * With false, it returns as soon as no output is ready within 10 ms. With true, it signals end
    * of input and keeps looping until a buffer flagged end of stream arrives.
    */
   public void drainEncoder(boolean endOfStream) {
      if (endOfStream) {
         mediaCodec.signalEndOfInputStream();
      }
      while (true) {
         int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
         if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (!endOfStream) {
               break;
            }
         } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // A track can only be added before the muxer starts, so the format change is expected
            // once, before any data.
            if (muxerStarted) {
               throw new RuntimeException("format changed twice");
            }
            MediaFormat outputFormat = mediaCodec.getOutputFormat();
            trackIndex = mediaMuxer.addTrack(outputFormat);
            mediaMuxer.start();

            muxerStarted = true;
         } else if (encoderStatus >= 0) {
            ByteBuffer encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
            if (encoderOutputBuffer == null) {
               throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }
            // Codec config data is not written as a sample
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
               bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
               // A sample that arrives before the format change would have no track to go into.
               if (!muxerStarted) {
                  throw new RuntimeException("muxer hasn't started");
               }
               calculateTimeUs(bufferInfo);
               encoderOutputBuffer.position(bufferInfo.offset);
               encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

               mediaMuxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
            }
            // Each output buffer must go back to the codec, even when nothing was written, or the
            // encoder runs out of buffers.
            mediaCodec.releaseOutputBuffer(encoderStatus, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
               break;
            }
         }
      }
   }

   /**
    * The fields are nulled so a second call does nothing. The muxer is stopped only if it started,
    * because stopping an unstarted muxer throws.
    */
   public void release() {
      if (mediaCodec != null) {
         mediaCodec.stop();
         mediaCodec.release();
         mediaCodec = null;
         inputSurface.release();
      }
      if (mediaMuxer != null) {
         if (muxerStarted) {
            mediaMuxer.stop();
         }
         mediaMuxer.release();
         mediaMuxer = null;
      }
   }

   // The first sample's timestamp is the start; later samples update the duration
   private void calculateTimeUs(MediaCodec.BufferInfo bufferInfo) {
      // 0 means unset. Example: a first sample at 1,000,000 µs and a later one at 4,000,000 µs
      // give a duration of 3,000,000 µs. A first sample at exactly 0 leaves the start unset, so
      // the next sample becomes the start.
      if (startTimeStamp == 0) {
         startTimeStamp = bufferInfo.presentationTimeUs;
      } else {
         duration = bufferInfo.presentationTimeUs - startTimeStamp;
      }
   }
}
