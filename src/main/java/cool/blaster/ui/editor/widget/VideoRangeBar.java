/*
 * A custom View that draws a trimming strip. Frames are read on a background task and posted back
 * to the UI thread into a shared list. onDraw and onTouchEvent both map between milliseconds and
 * pixels through toX and toValue. The track lies between two handle-width margins. Callers should
 * call setRange before setValue or setCurrentValue, since those clamp against the bounds held at
 * the time of the call.
 */
package cool.blaster.ui.editor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import cool.blaster.api.data.Slideshow;
import cool.blaster.app.Layer;
import cool.camera.Blaster;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of frames of the video (or of the slideshow's images) with a selected range between two
 * handles and a cursor at the current position, all in milliseconds between the bounds set by
 * setRange. Dragging a handle changes the range and reports it when let go; touching elsewhere
 * pauses playback and moves the cursor, reporting each position.
 */
public class VideoRangeBar extends View {
    /**
     * onMeasure forces this height, and scaled sizes frames to it, so frames fill the strip
     * vertically.
     */
    private static final int HEIGHT = Layer.dp(48);
    private static final int HANDLE_WIDTH = Layer.dp(12);
    /**
     * This is the number of slots drawn, whatever the number of bitmaps. For 3 images, slots 0 to
     * 7 take images 0,0,0,1,1,1,2,2.
     */
    private static final int FRAME_COUNT = 8;

    private Callback callback;
    /**
     * setRange stores new bounds without re-clamping from, to or current.
     */
    private long min = 0;
    private long max = 0;
    private long from = 0;
    private long to = 0;
    private long current = 0;
    private final List<Bitmap> frames = new ArrayList<>();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frameRect = new Rect();
    private final RectF rect = new RectF();
    private int dragging = 0; // 0 cursor, 1 start handle, 2 end handle

    public VideoRangeBar(Context context) {
        super(context);
        dimPaint.setColor(Color.parseColor("#99000000"));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Layer.dp(2));
        cursorPaint.setColor(Color.WHITE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Takes FRAME_COUNT evenly spaced frames of the video, off the UI thread.
     */
    public void setVideoUri(Uri videoUri) {
        if (videoUri == null) return;
        Context context = getContext();
        Blaster.runInBackground(() -> {
            List<Bitmap> result = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, videoUri);
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds, and getFrameAtTime takes microseconds.
                // If the duration is missing, it counts as 0 and every frame is taken at time 0.
                long durationUs = (durationText != null ? Long.parseLong(durationText) : 0) * 1000;
                for (int i = 0; i < FRAME_COUNT; i++) {
                    // For 10000 ms, frame i is taken at i*1.25 s, so the last one is at 8.75 s and
                    // the very end is never sampled.
                    Bitmap frame = retriever.getFrameAtTime(durationUs * i / FRAME_COUNT, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // Null frames are skipped, so fewer than FRAME_COUNT bitmaps may arrive;
                    // onDraw spreads whatever count there is.
                    if (frame != null) result.add(scaled(frame));
                }
            } catch (Throwable ignored) {
            } finally {
                // Release sits in finally so the retriever is freed even after a failure; its own
                // error is ignored.
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
            // The list is built locally and swapped in on the UI thread, so frames is only touched
            // there.
            post(() -> setFrames(result));
        });
    }

    /**
     * The images are the slideshow's local files, shown in turn across the strip.
     */
    public void setSlideshow(Slideshow slideshow, List<String> images) {
        Blaster.runInBackground(() -> {
            List<Bitmap> result = new ArrayList<>();
            for (String image : images) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of each dimension before scaling, to keep memory low.
                options.inSampleSize = 4;
                // Parsing and taking the path handles both file URIs and plain paths.
                Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(image).getPath(), options);
                if (bitmap != null) result.add(scaled(bitmap));
            }
            post(() -> setFrames(result));
        });
    }

    public void setRange(long min, long max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setValue(long from, long to) {
        this.from = clamp(from);
        this.to = clamp(to);
        invalidate();
    }

    public void setCurrentValue(long current) {
        this.current = clamp(current);
        invalidate();
    }

    /**
     * The whole range is selected again.
     */
    public void reset() {
        setValue(min, max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec, and the height is always exact.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = HANDLE_WIDTH;
        float right = getWidth() - HANDLE_WIDTH;
        if (!frames.isEmpty()) {
            float frameWidth = (right - left) / FRAME_COUNT;
            for (int i = 0; i < FRAME_COUNT; i++) {
                // Maps slot i to a bitmap index by i * size / FRAME_COUNT.
                Bitmap frame = frames.get(i * frames.size() / FRAME_COUNT);
                // The whole bitmap is stretched into its slot, so its aspect ratio is not kept.
                frameRect.set(0, 0, frame.getWidth(), frame.getHeight());
                rect.set(left + i * frameWidth, 0, left + (i + 1) * frameWidth, getHeight());
                canvas.drawBitmap(frame, frameRect, rect, null);
            }
        }
        float fromX = toX(from);
        float toX = toX(to);
        canvas.drawRect(left, 0, fromX, getHeight(), dimPaint);
        canvas.drawRect(toX, 0, right, getHeight(), dimPaint);
        rect.set(fromX, 0, toX, getHeight());
        canvas.drawRect(rect, framePaint);
        // The start handle is drawn left of fromX and the end handle right of toX, so the handles
        // sit outside the selection.
        canvas.drawRect(fromX - HANDLE_WIDTH, 0, fromX, getHeight(), cursorPaint);
        canvas.drawRect(toX, 0, toX + HANDLE_WIDTH, getHeight(), cursorPaint);
        float currentX = toX(current);
        canvas.drawRect(currentX - Layer.dp(1), 0, currentX + Layer.dp(1), getHeight(), cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle centre lies half a handle outside the range edge, and a touch within
                // one handle width of it counts. With a 36 px handle and fromX at 100, x from 46
                // to 118 grabs the start. The start is tested first, so it wins when the handles
                // overlap.
                if (Math.abs(x - (toX(from) - HANDLE_WIDTH / 2f)) <= HANDLE_WIDTH) {
                    dragging = 1;
                } else if (Math.abs(x - (toX(to) + HANDLE_WIDTH / 2f)) <= HANDLE_WIDTH) {
                    dragging = 2;
                } else {
                    dragging = 0;
                    // Playback is only toggled when the callback reports that it is playing.
                    if (callback != null && callback.isPlaying()) callback.toggleVideoState(true);
                    moveCursor(x);
                }
                // Stops the parent from taking over the gesture while dragging.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) {
                    // The half-handle offset turns the finger at the handle centre back into the
                    // range edge. from is held at or below to, and nothing is reported until the
                    // finger lifts.
                    from = Math.min(toValue(x + HANDLE_WIDTH / 2f), to);
                    invalidate();
                } else if (dragging == 2) {
                    to = Math.max(toValue(x - HANDLE_WIDTH / 2f), from);
                    invalidate();
                } else {
                    moveCursor(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0 && callback != null) {
                    // Only handle drags report on release; cursor moves already reported on every
                    // step.
                    callback.onRangeChangedFinal(from, to, current);
                }
                dragging = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveCursor(float x) {
        current = toValue(x);
        invalidate();
        if (callback != null) callback.onCurrentPosition(current);
    }

    private void setFrames(List<Bitmap> result) {
        frames.clear();
        frames.addAll(result);
        invalidate();
    }

    private static Bitmap scaled(Bitmap bitmap) {
        // Keeps the aspect ratio at HEIGHT: 1920x1080 with a 144 px HEIGHT gives 256 px. The
        // max(1) guards against zero sizes.
        int width = Math.max(1, bitmap.getWidth() * HEIGHT / Math.max(1, bitmap.getHeight()));
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, HEIGHT, true);
        // The source is recycled only when a new bitmap was made, since createScaledBitmap may
        // return the same one.
        if (result != bitmap) bitmap.recycle();
        return result;
    }

    private long clamp(long value) {
        return Math.max(min, Math.min(max, value));
    }

    private float toX(long value) {
        float width = getWidth() - 2f * HANDLE_WIDTH;
        // With an empty range, every value sits at the left edge.
        if (max <= min) return HANDLE_WIDTH;
        // With a 1000 px track and a range of 0 to 10000, a value of 2500 sits 250 px past the
        // left margin.
        return HANDLE_WIDTH + width * (value - min) / (max - min);
    }

    private long toValue(float x) {
        float width = getWidth() - 2f * HANDLE_WIDTH;
        // Before layout the width is 0 or negative, so min is returned.
        if (width <= 0 || max <= min) return min;
        // The cast truncates, and clamp keeps touches over the margins inside the range.
        return clamp(min + (long) ((x - HANDLE_WIDTH) / width * (max - min)));
    }

    public interface Callback {
        void onCurrentPosition(long currentPosition);

        void onRangeChangedFinal(long start, long to, long currentValue);

        boolean isPlaying();

        void toggleVideoState(boolean playing);
    }
}
