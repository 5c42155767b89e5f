/*
 * Draws a round capture button on a canvas and turns touches into photo, tap-to-record and
 * hold-to-record actions reported through Callback. A press shorter than CLICK_DIFF_TIME counts as
 * a tap, while a delayed runnable starts hold recording once the press has lasted that long, and
 * release then ends it. The button's look comes from one progress value driven by
 * AnimationController through setAnimationProgress, and a separate ValueAnimator fills the
 * progress arc. onStartRecord only builds that animator: startRecordAnimation must be called
 * afterwards to run it, and its natural end finishes the recording through onEndRecord.
 */
package cool.blaster.ui.widget;

import static cool.blaster.util.ExKt.cancel;
import static cool.blaster.util.ExKt.dpF;
import static cool.blaster.util.ExKt.getColor;
import static cool.blaster.util.ExKt.logEvent;
import static cool.blaster.util.ExKt.postUI;
import static cool.blaster.util.ExKt.rangeColor;
import static cool.blaster.util.ExKt.reverse;
import static cool.blaster.util.ExKt.setShadow;
import static cool.blaster.util.ExKt.toast;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cool.blaster.R;
import cool.blaster.api.data.Music;
import cool.blaster.app.AnimationController;
import cool.blaster.app.CreateCardController;
import cool.blaster.app.MusicController;
import cool.blaster.ui.camera.CreateCardFragment;

public class NewRecordButton extends View implements AnimationController.ProgressAnimation {

    /**
     * Milliseconds; this is both the tap-versus-hold threshold and the duration of the
     * full/default transitions.
     */
    private static final int CLICK_DIFF_TIME = 160;
    private static final int FULL_SIZE = (int) dpF(94);
    private static final int DEFAULT_SIZE = (int) dpF(64);
    private static final int RECORD_FULL_SIZE = (int) dpF(72);
    private static final int RECORD_SQUARE_SIZE = (int) dpF(24);
    private static final int RECORD_SQUARE_RADIUS = (int) dpF(3);
    /**
     * Inset that shrinks the outer ring from FULL_SIZE to DEFAULT_SIZE: (94 - 64) / 2 = 15 dp,
     * worked out after each size has been cut to whole pixels.
     */
    private static final int FULL_DEFAULT_DIFF = (FULL_SIZE - DEFAULT_SIZE) / 2;
    private static final float STROKE_SIZE = dpF(1.75f);

    /**
     * These paints are static, so every instance shares them; the color changes in reset and
     * setAnimationProgress reach every NewRecordButton at once.
     */
    private static final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint recordBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint recordSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        backgroundPaint.setColor(getColor(R.color.gray_20));
        linePaint.setColor(getColor(R.color.white));
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke is twice STROKE_SIZE and centred on an oval inset by STROKE_SIZE, so the
        // outer edge of the ring sits exactly on the padding bound.
        linePaint.setStrokeWidth(STROKE_SIZE * 2f);
        recordBackgroundPaint.setColor(getColor(R.color.white));
        setShadow(recordBackgroundPaint, 1, dpF(1), dpF(1), getColor(R.color.black_hz));
        recordSquarePaint.setColor(getColor(R.color.red5));
        progressPaint.setColor(getColor(R.color.colorPrimary));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_SIZE * 2f);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public NewRecordButton(Context context) {
        super(context);
    }

    public NewRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface Callback {
        void onCaptureImage();
        void onStartVideoRecord();
        void onFinishVideoRecord();
    }

    public Callback callback;
    // tab 3 takes photos, the other tabs record video
    public int currentCreateCardTab = CreateCardFragment.TAB_MULTI_VIDEO;
    /**
     * Time of the last press in epoch milliseconds; at -1, a release without a press counts as a
     * long press.
     */
    private long downTime = -1;
    public boolean isRecording = false;
    private float backgroundPadding = FULL_DEFAULT_DIFF;
    private float recordSize = 0;
    private float recordSquareSize = 0;
    private float progress = 0;
    private float recordProgress = 0;
    /**
     * Milliseconds the progress arc takes to fill; once it fills, recording ends automatically.
     */
    private long maxRecordingDuration = 0;
    private ValueAnimator progressAnimator = null;

    public void setMaxRecordingDuration(long maxRecordingDuration) {
        this.maxRecordingDuration = maxRecordingDuration;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // At progress 0 the padding is 0 and the disc fills the whole 94 dp square; at progress 1
        // the padding is 15 dp and the disc is 64 dp.
        canvas.drawOval(
                backgroundPadding + STROKE_SIZE, backgroundPadding + STROKE_SIZE,
                FULL_SIZE - backgroundPadding - STROKE_SIZE, FULL_SIZE - backgroundPadding - STROKE_SIZE,
                backgroundPaint
        );
        canvas.drawOval(
                backgroundPadding + STROKE_SIZE, backgroundPadding + STROKE_SIZE,
                FULL_SIZE - backgroundPadding - STROKE_SIZE, FULL_SIZE - backgroundPadding - STROKE_SIZE,
                linePaint
        );
        if (recordSize > 0) {
            float diff = (FULL_SIZE - recordSize) / 2;
            canvas.drawOval(diff, diff, diff + recordSize, diff + recordSize, recordBackgroundPaint);
        }
        if (recordSquareSize > 0) {
            float diff = (FULL_SIZE - recordSquareSize) / 2;
            int cornerRadius = RECORD_SQUARE_RADIUS;
            canvas.drawRoundRect(diff, diff, diff + recordSquareSize, diff + recordSquareSize, cornerRadius, cornerRadius, recordSquarePaint);
        }
        if (recordProgress > 0) {
            // The arc starts at the top (-90 degrees) and sweeps clockwise: a recordProgress of
            // 0.25 draws a quarter ring ending at the right.
            canvas.drawArc(
                    backgroundPadding + STROKE_SIZE, backgroundPadding + STROKE_SIZE,
                    FULL_SIZE - backgroundPadding - STROKE_SIZE, FULL_SIZE - backgroundPadding - STROKE_SIZE,
                    -90, 360 * recordProgress, false, progressPaint
            );
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply view alpha to each draw call directly instead
        // of through an offscreen layer.
        return false;
    }

    private AnimatorSet animatorSet;

    /**
     * Clears the arc and translation, then replaces any running transition with a CLICK_DIFF_TIME
     * progressReverse animation; the field is cleared when it completes, so a later setDefault can
     * tell whether one is still running.
     */
    private void setFull() {
        reset();
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        animatorSet = AnimationController.Companion.newInstance(false)
                .progressReverse(this)
                .setDuration(CLICK_DIFF_TIME)
                .start(() -> {
                    animatorSet = null;
                    return null;
                });
    }

    /**
     * Cancels any transition still running so the two animations never fight over the progress
     * value; reset runs only after this one completes.
     */
    private void setDefault() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        animatorSet = AnimationController.Companion.newInstance(false)
                .translationX(this, 0)
                .translationY(this, 0)
                .progress(this)
                .setDuration(CLICK_DIFF_TIME)
                .start(() -> {
                    animatorSet = null;
                    reset();
                    return null;
                });
    }

    public void reset() {
        recordProgress = 0;
        linePaint.setColor(getColor(R.color.white));
        invalidate();
        setTranslationX(0);
        setTranslationY(0);
        Log.d("NewRecordButton", "reset done");
    }

    public boolean isRecording() {
        return isRecording;
    }

    private Runnable startRecordRunnable = null;
    /**
     * True only for recordings started by holding, and cleared again in onEndRecord.
     */
    private boolean isStartTouch = false;

    public boolean isStartTouch() {
        return isStartTouch;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Each new press cancels any hold runnable still pending, so at most one is ever
                // scheduled.
                downTime = System.currentTimeMillis();
                if (startRecordRunnable != null) {
                    cancel(startRecordRunnable);
                    startRecordRunnable = null;
                }
                if (currentCreateCardTab == CreateCardFragment.TAB_PHOTO) {
                    return true;
                }
                // Runs CLICK_DIFF_TIME after the press. If the finger is still down and nothing is
                // recording, it starts a hold recording, but only when the tab has no music or its
                // music is already downloaded; otherwise it shows a toast and starts the download
                // instead.
                startRecordRunnable = () -> {
                    if (!isAttachedToWindow()) {
                        return;
                    }
                    if (currentCreateCardTab != CreateCardFragment.TAB_PHOTO) {
                        if (!isRecording) {
                            Music music = CreateCardController.INSTANCE.getVideoTabState(currentCreateCardTab).getMusic();
                            if (music == null || music.isDownloaded()) {
                                isRecording = true;
                                isStartTouch = true;
                                logEvent("camera_record", "method", "hold");
                                onStartRecord();
                            } else {
                                toast(R.string.toast_music_downloading);
                                MusicController.INSTANCE.downloadTrack(music);
                                return;
                            }
                        }
                    }
                    startRecordRunnable = null;
                };
                postUI(startRecordRunnable, CLICK_DIFF_TIME);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                reset();
                // The elapsed time picks the path. A release 100 ms after the press is a tap: on
                // the photo tab it takes a picture, otherwise it stops a running recording or
                // starts one. A release 500 ms after the press finds the hold runnable already
                // fired at 160 ms, so it ends that recording.
                if (CLICK_DIFF_TIME >= System.currentTimeMillis() - downTime) {
                    if (currentCreateCardTab == CreateCardFragment.TAB_PHOTO) {
                        onClick();
                        return true;
                    }
                    if (isRecording) {
                        onEndRecord();
                        isRecording = false;
                    } else {
                        Music music = CreateCardController.INSTANCE.getVideoTabState(currentCreateCardTab).getMusic();
                        // A tap-started recording is refused while the tab's music is still
                        // downloading, and the pending hold runnable is dropped so it cannot start
                        // one either.
                        if (music != null && !music.isDownloaded()) {
                            if (startRecordRunnable != null) {
                                cancel(startRecordRunnable);
                                startRecordRunnable = null;
                            }
                            toast(R.string.toast_music_downloading);
                            MusicController.INSTANCE.downloadTrack(music);
                            return true;
                        }
                        isRecording = true;
                        logEvent("camera_record", "method", "tap");
                        onStartRecord();
                    }
                } else {
                    if (isRecording) {
                        onEndRecord();
                        isRecording = false;
                    }
                }
                break;
            }
        }
        return true;
    }

    private void onClick() {
        if (!isAttachedToWindow()) {
            return;
        }
        if (currentCreateCardTab == CreateCardFragment.TAB_PHOTO) {
            logEvent("camera_take_photo", null);
        }
        if (startRecordRunnable != null) {
            cancel(startRecordRunnable);
            startRecordRunnable = null;
        }
        if (callback != null) {
            callback.onCaptureImage();
        }
        // Gives visual feedback for the shot: the view scales to 0 over half of CLICK_DIFF_TIME,
        // then back to 1.
        scaleAnim(true);
    }

    private void onStartRecord() {
        if (!isAttachedToWindow()) {
            return;
        }
        // Cancelling the runnable here keeps a pending hold start from firing on top of a
        // tap-started recording.
        if (startRecordRunnable != null) {
            cancel(startRecordRunnable);
            startRecordRunnable = null;
        }
        if (callback != null) {
            callback.onStartVideoRecord();
        }
        setFull();

        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        // Only created here; it stays idle until startRecordAnimation sets its duration and starts
        // it.
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.addUpdateListener(valueAnimator -> {
            recordProgress = (float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            // ValueAnimator.cancel also calls onAnimationEnd, so this flag stops a cancelled
            // animator from ending the recording a second time.
            private boolean isCancel = false;
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isCancel) {
                    return;
                }
                // Cleared before onEndRecord so that method does not try to cancel an animator
                // that has already finished.
                progressAnimator = null;
                onEndRecord();
                isRecording = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                isCancel = true;
            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public void startRecordAnimation() {
        // Works only between onStartRecord and onEndRecord, while the animator exists; a duration
        // of 0 finishes almost at once and ends the recording.
        if (maxRecordingDuration >= 0) {
            if (progressAnimator != null) {
                progressAnimator.setStartDelay(60);
                progressAnimator.setDuration(maxRecordingDuration);
                progressAnimator.start();
            }
        }
    }

    public void onEndRecord() {
        // The flags are reset before the attachment check, so recording state is cleared even when
        // the view is detached and no callback is sent.
        isStartTouch = false;
        isRecording = false;
        if (!isAttachedToWindow()) {
            return;
        }
        if (startRecordRunnable != null) {
            cancel(startRecordRunnable);
            startRecordRunnable = null;
        }
        if (callback != null) {
            callback.onFinishVideoRecord();
        }
        setDefault();

        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private void scaleAnim(boolean small) {
        // Each call builds a new animation and keeps no reference to it, so repeated clicks can
        // run several of these at once.
        AnimationController.Companion.newInstance(false)
                .scale(this, small ? 0 : 1)
                .setDuration(CLICK_DIFF_TIME / 2)
                .start(() -> {
                    if (small) {
                        scaleAnim(false);
                    }
                    return null;
                });
    }

    @Override
    public void onDetachedFromWindow() {
        onEndRecord();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: the view is always exactly FULL_SIZE by
        // FULL_SIZE pixels.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(FULL_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(FULL_SIZE, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public float getAnimationProgress() {
        return progress;
    }

    @Override
    public void setAnimationProgress(float progress) {
        this.progress = progress;
        // The ring's inset grows linearly with progress, while the inner disc, the square and the
        // ring color follow reverse(progress).
        backgroundPadding = FULL_DEFAULT_DIFF * progress;
        recordSize = RECORD_FULL_SIZE * reverse(progress);
        recordSquareSize = RECORD_SQUARE_SIZE * reverse(progress);
        linePaint.setColor(rangeColor(
                getColor(R.color.white),
                getColor(R.color.white50),
                reverse(progress)
        ));
        invalidate();
    }

    /**
     * Looks for R.id.recordButton first, then the view itself, then searches the children
     * depth-first; returns null when there is no NewRecordButton anywhere.
     */
    public static NewRecordButton from(View view) {
        View button = view.findViewById(R.id.recordButton);
        if (button instanceof NewRecordButton) {
            return (NewRecordButton) button;
        }
        if (view instanceof NewRecordButton) {
            return (NewRecordButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof NewRecordButton) {
                    return (NewRecordButton) childView;
                }
                if (childView instanceof ViewGroup) {
                    NewRecordButton found = NewRecordButton.from(childView);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
