package cool.camera.recorder;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.view.Surface;

import cool.camera.Blaster;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * H.264 video from an input Surface plus AAC sound from the microphone, written to an MP4 file in
 * the private folder. Without microphone access the file has video only. Samples that come before
 * the muxer has all its tracks are held and written once it starts.
 */
public class CustomRecorder extends BaseRecorder {
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private MediaMuxer muxer;
    private final Object muxerLock = new Object();
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted = false;
    private final ArrayList<ByteBuffer> pendingData = new ArrayList<>();
    private final ArrayList<MediaCodec.BufferInfo> pendingInfo = new ArrayList<>();
    private final ArrayList<Boolean> pendingIsVideo = new ArrayList<>();
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private volatile boolean recording = false;

    /**
     * The frames arrive already drawn upright at width x height, so the camera id is not needed
     * for encoding.
     */
    public CustomRecorder(int width, int height, int cameraId, int index) throws Throwable {
        super(index);
        this.width = width;
        this.height = height;
    }

    @Override
    public Surface getSurface() {
        return inputSurface;
    }

    @Override
    public void start() throws IOException {
        if (recording) return;
        outputVideoFile = new File(Blaster.getPrivateFolder(), "part_" + index + "_" + Blaster.getUniqueId() + ".mp4");

        // 15 Mbit/s at 30 fps, with a key frame every 5 seconds.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 15 * 1_000_000);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096) * 2;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            audioRecord = null;
        }
        if (audioRecord != null) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
        }

        muxer = new MediaMuxer(outputVideoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        recording = true;

        if (audioRecord != null) {
            audioRecord.startRecording();
            audioThread = new Thread(this::recordAudio, "CustomRecorderAudio");
            audioThread.start();
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void frameAvailableSoon(SurfaceTexture surfaceTexture, boolean endOfStream) {
        if (videoEncoder == null) return;
        if (endOfStream) {
            videoEncoder.signalEndOfInputStream();
        }
        drain(videoEncoder, videoInfo, true, endOfStream);
    }

    /**
     * Safe to call more than once. The muxer is stopped only if it was started, because stopping an
     * unstarted muxer throws.
     */
    @Override
    public void release() {
        recording = false;
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch (InterruptedException ignored) {
            }
            audioThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        synchronized (muxerLock) {
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
        }
    }

    /**
     * Runs on its own thread while recording: feeds the microphone's PCM to the audio encoder, with
     * time stamps counted from the start on the same clock as the camera frames, and ends the
     * stream when recording stops.
     */
    private void recordAudio() {
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        long startUs = System.nanoTime() / 1000;
        long samples = 0;
        while (recording) {
            int inputIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer buffer = audioEncoder.getInputBuffer(inputIndex);
                buffer.clear();
                int read = audioRecord.read(buffer, buffer.capacity());
                long presentationTimeUs = startUs + samples * 1_000_000L / SAMPLE_RATE;
                if (read > 0) {
                    // Two bytes per 16-bit mono sample.
                    samples += read / 2;
                    audioEncoder.queueInputBuffer(inputIndex, 0, read, presentationTimeUs, 0);
                } else {
                    audioEncoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0);
                }
            }
            drain(audioEncoder, audioInfo, false, false);
        }
        audioRecord.stop();
        int inputIndex;
        do {
            inputIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
        } while (inputIndex < 0);
        audioEncoder.queueInputBuffer(inputIndex, 0, 0, startUs + samples * 1_000_000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(audioEncoder, audioInfo, false, true);
    }

    /**
     * With endOfStream false, this returns as soon as no output arrives within 10 ms. With true, it
     * loops until the end-of-stream buffer arrives.
     */
    private void drain(MediaCodec encoder, MediaCodec.BufferInfo info, boolean isVideo, boolean endOfStream) {
        while (true) {
            int status = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(isVideo, encoder.getOutputFormat());
            } else if (status >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(status);
                // Codec config data is carried by the track format, not written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size != 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    writeSample(isVideo, data, info);
                }
                encoder.releaseOutputBuffer(status, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void addTrack(boolean isVideo, MediaFormat format) {
        synchronized (muxerLock) {
            // A muxer can add tracks only before start, so a second format change cannot be
            // handled.
            if (muxerStarted) {
                throw new RuntimeException("format changed after the muxer started");
            }
            if (isVideo) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
                muxer.start();
                muxerStarted = true;
                for (int i = 0; i < pendingData.size(); i++) {
                    muxer.writeSampleData(pendingIsVideo.get(i) ? videoTrack : audioTrack, pendingData.get(i), pendingInfo.get(i));
                }
                pendingData.clear();
                pendingInfo.clear();
                pendingIsVideo.clear();
            }
        }
    }

    private void writeSample(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (muxer == null) return;
            if (muxerStarted) {
                muxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
            } else {
                ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
                copy.put(data);
                copy.flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                pendingData.add(copy);
                pendingInfo.add(copyInfo);
                pendingIsVideo.add(isVideo);
            }
        }
    }
}
