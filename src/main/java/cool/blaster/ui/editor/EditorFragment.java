/*
 * Previews captured or picked media and lets the user decorate it before it is rendered, saved or
 * uploaded. It runs in one of two modes: photo-bio mode, when openedFromTab has the value 3 and a
 * TextInfo was passed, and video mode otherwise. Each mode fills the one layers list at fixed
 * index constants. Typed accessors read that list back and return null on a mode, range or type
 * mismatch. Layer callbacks all come back through this fragment, which coordinates playback,
 * visibility through setActive, and sticker timing. Rendering goes through WorkManager, and an
 * observer on work infos tagged with videoProcessId reacts only to the request whose id is stored
 * in renderProcessId.
 */
package cool.blaster.ui.editor;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;

import cool.blaster.R;
import cool.blaster.api.data.CardData;
import cool.blaster.api.data.Music;
import cool.blaster.api.data.Slideshow;
import cool.blaster.api.data.Tag;
import cool.blaster.api.data.VideoCreateCardState;
import cool.blaster.api.data.VideoTimeline;
import cool.blaster.api.method.CardEditRequest;
import cool.blaster.api.worker.FontsWorker;
import cool.blaster.api.worker.UploadWorker;
import cool.blaster.api.worker.VideoRenderWorker;
import cool.blaster.app.AccountManager;
import cool.blaster.app.Application;
import cool.blaster.app.CreateCardController;
import cool.blaster.app.Fragment;
import cool.blaster.app.InterviewController;
import cool.blaster.app.Layer;
import cool.blaster.app.MultipartVideoController;
import cool.blaster.app.MusicController;
import cool.blaster.app.NotificationCenter;
import cool.blaster.sticker.PinToTimeElement;
import cool.blaster.sticker.StickerTextInfo;
import cool.blaster.sticker.TextStickerElement;
import cool.blaster.ui.camera.CreateCardFragment;
import cool.blaster.ui.editor.layer.DefaultLayer;
import cool.blaster.ui.editor.layer.EmptyLayout;
import cool.blaster.ui.editor.layer.ImageLayer;
import cool.blaster.ui.editor.layer.InterviewLayer;
import cool.blaster.ui.editor.layer.MoveStickerLayer;
import cool.blaster.ui.editor.layer.PinToTimeLayer;
import cool.blaster.ui.editor.layer.SlideShowLayer;
import cool.blaster.ui.editor.layer.TextImageLayer;
import cool.blaster.ui.editor.layer.VideoLayer;
import cool.blaster.ui.editor.layer.create_text.CreateTextLayer;
import cool.blaster.ui.gallery.GalleryFragment;
import cool.blaster.ui.gallery.GalleryPickerFragment;
import cool.blaster.ui.ideas.IdeaPromoCardsFragment;
import cool.blaster.ui.ideas.idea_cards.IdeaCardsFragment;
import cool.blaster.ui.ideas.idea_details.IdeaDetailsFragment;
import cool.blaster.ui.ideas.ideas_list.IdeasFragment;
import cool.blaster.ui.main.MainFragment;
import cool.blaster.ui.main.MainPage;
import cool.blaster.ui.profile.cards.UserCardsFragment;
import cool.blaster.ui.profile.quality.ProfileQualityFragment;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;
import cool.camera.Blaster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;

public class EditorFragment extends cool.blaster.app.Fragment implements DefaultLayer.Callback, CreateTextLayer.Callback, MoveStickerLayer.Callback, VideoLayer.Callback, PinToTimeLayer.Callback, NotificationCenter.NotificationCenterDelegate, TextImageLayer.Callback {

    /**
     * Photo mode uses indices 0 to 3 (image, text, empty placeholder, default), while video mode
     * uses 0 to 6. Indices 0 and 1 therefore hold different layer types per mode, which is why the
     * accessors check both the mode and the layer's class.
     */
    private static final int IMAGE_LAYER_INDEX = 0;
    private static final int TEXT_LAYER_INDEX = 1;
    /**
     * Video-mode slots; onVideoViewAvailable inserts the layers in ascending order so that each
     * one lands exactly at its constant.
     */
    private static final int VIDEO_LAYER_INDEX = 0;
    private static final int SLIDE_SHOW_LAYER_INDEX = 1;
    private static final int MOVE_STICKER_LAYER_INDEX = 2;
    private static final int DEFAULT_LAYER_INDEX = 3;
    private static final int INTERVIEW_LAYER_INDEX = 4;
    private static final int CREATE_TEXT_LAYER_INDEX = 5;
    private static final int PIN_TO_TIME_LAYER_INDEX = 6;
    /**
     * Argument bundle keys written by newInstance and read back in onCreate, onVideoViewAvailable
     * and onViewAvailable.
     */
    private static final String TIME_LINES = "time_lines";
    private static final String PROCESS_ID = "process_id";
    private static final String FROM_GALLERY = "from_gallery";
    private static final String TEXT = "text";
    private static final String URI = "uri";
    private static final String OPENED_FROM_TAB = "opened_from_tab";
    private static final String IMAGES = "images";
    private static final String SLIDE_SHOW = "slide_show";

    /**
     * Filled once per view, in index order, by onPhotoViewAvailable or onVideoViewAvailable; a
     * layer's position is its identity for setActive and the accessors.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();


    /**
     * Volumes on a 0–100 scale, shared by every instance because they are static; onCreate resets
     * them per tab and the slideshow render paths overwrite them.
     */
    public static int microphoneVolume = 100;
    public static int musicVolume = 100;

    /**
     * Always true, so isVideoPrepared reports a prepared video from the start.
     */
    private final boolean videoPrepared = true;
    private HashtagsViewModel hashtagsViewModel;
    /**
     * Generated in newInstance and kept in the arguments, so a recreated fragment keeps the same
     * id for its work tag and its private output folder.
     */
    private String videoProcessId = null;
    private Uri mediaUri = null;
    private Slideshow slideshow = null;
    private ArrayList<String> images = null;

    /**
     * Replaced in onVideoViewAvailable from the arguments and may become null, because newInstance
     * stores time lines only when the list is non-empty.
     */
    private ArrayList<VideoTimeline> timeLines = new ArrayList<>();
    private TextInfo textInfo = null;
    /**
     * Both close dialogs are built lazily on first use and then reused.
     */
    private AlertDialog closeDialog = null;
    private AlertDialog closeDialogActiveStickers = null;
    private int openedFromTab;
    /**
     * Fetched in onCreate except when openedFromTab is 3; while null, getVideoVolume and
     * getMusicVolume both return 0.
     */
    private VideoCreateCardState createCardTabState;
    /**
     * Id of the last enqueued render request and its last observed state; renderState stays null
     * between enqueueing and the first observer callback, which isExecuting treats as still
     * running.
     */
    private UUID renderProcessId;
    private WorkInfo.State renderState;
    private boolean fromGallery;
    /**
     * Held so that onDestroyView can cancel an edit that is still in flight.
     */
    private CardEditRequest cardEditRequest = null;

    /**
     * Android recreates fragments through a public no-argument constructor; all input arrives
     * through setArguments in newInstance.
     */
    public EditorFragment() {

    }

    /**
     * Converts the file into a file Uri and passes no slideshow, images or hashtag.
     */
    public static Fragment newInstance(File file, int openedFromTab, boolean fromGallery, ArrayList<VideoTimeline> timeLines, TextInfo textInfo) {
        Uri uri = Uri.fromFile(file);
        return newInstance(uri, openedFromTab, fromGallery, timeLines, textInfo, null, null, null);
    }

    public static Fragment newInstance(File file, int openedFromTab, boolean fromGallery, ArrayList<VideoTimeline> timeLines, Tag initialHashtag) {
        Uri uri = Uri.fromFile(file);
        return newInstance(uri, openedFromTab, fromGallery, timeLines, null, null, null, initialHashtag);
    }

    /**
     * Photo-bio entry: fixes the tab to TAB_PHOTO and passes no time lines or hashtag.
     */
    public static Fragment newInstancePhotoBio(Uri uri, boolean fromGallery,TextInfo textInfo) {
        return newInstance(uri, CreateCardFragment.TAB_PHOTO, fromGallery, null, textInfo, null, null, null);
    }

    public static Fragment newInstance(@NonNull Uri uri, int openedFromTab, boolean fromGallery, ArrayList<VideoTimeline> timeLines, Tag initialHashtag) {
        return newInstance(uri, openedFromTab, fromGallery, timeLines, null, null, null, initialHashtag);
    }

    public static Fragment newInstance(@NonNull Uri uri, int openedFromTab, boolean fromGallery, ArrayList<VideoTimeline> timeLines, TextInfo textInfo, Slideshow slideshow, ArrayList<String> images, Tag initialHashtag) {

        // Each new instance gets a fresh process id, so two editors never share render output or
        // work tags.
        String processId = Blaster.getUniqueId();

        final Bundle args = new Bundle();
        if (textInfo != null) {
            args.putParcelable(TEXT, textInfo);
        }
        if (slideshow != null) {
            args.putParcelable(SLIDE_SHOW, slideshow);
        }
        // Images are stored only alongside a slideshow; without a slideshow they are dropped even
        // if non-empty.
        if (images != null && images.size() > 0 && slideshow != null) {
            args.putStringArrayList(IMAGES, images);
        }

        args.putParcelable(URI, uri);
        args.putString(PROCESS_ID, processId);
        args.putInt(OPENED_FROM_TAB, openedFromTab);
        // Only a true value is stored; onCreate reads the key with a default of false.
        if (fromGallery) {
            args.putBoolean(FROM_GALLERY, true);
        }

        // An empty list is treated like null and is not stored, so onVideoViewAvailable then reads
        // null.
        if (timeLines != null && timeLines.size() > 0) {
            args.putParcelableArrayList(TIME_LINES, timeLines);
        }

        // The hashtag is kept only for video editing: it is skipped when text is present or the
        // tab is TAB_PHOTO. onViewAvailable reads the same key and passes null to selectHashtag
        // when it is absent.
        if (initialHashtag != null && textInfo == null && openedFromTab != CreateCardFragment.TAB_PHOTO) {
            args.putParcelable("createCardFragment.tag", initialHashtag);
        }

        final EditorFragment fragment = new EditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All argument-derived fields are restored here on every creation, including re-creation
        // after process death, because the bundle outlives the instance.
        videoProcessId = requireArguments().getString(PROCESS_ID);
        textInfo = requireArguments().getParcelable(TEXT);
        mediaUri = requireArguments().getParcelable(URI);
        openedFromTab = requireArguments().getInt(OPENED_FROM_TAB);
        fromGallery = requireArguments().getBoolean(FROM_GALLERY,false);
        slideshow = requireArguments().getParcelable(SLIDE_SHOW);
        images = requireArguments().getStringArrayList(IMAGES);

        // Compares the tab with the value of DEFAULT_LAYER_INDEX (3); for that value
        // createCardTabState stays null.
        if(openedFromTab != DEFAULT_LAYER_INDEX){
            createCardTabState = CreateCardController.INSTANCE.getVideoTabState(openedFromTab);
        }

        // The interview tab starts with music at 5 percent under a full microphone; for example,
        // with music selected getMusicVolume returns 0.05. All other tabs start both at 100.
        if(openedFromTab == CreateCardFragment.TAB_INTERVIEW){
            musicVolume = 5;
            microphoneVolume = 100;
        }else{
            musicVolume = 100;
            microphoneVolume = 100;
        }
    }

    /**
     * Builds the seven video-mode layers, subscribes to notifications trackStartDownloading,
     * trackStateNotify and slideshowTemplateDownloaded, and then loads music, volumes, duration and
     * media into the layers. onDestroyView removes the same three observers.
     */
    private void onVideoViewAvailable(final @NonNull FrameLayout view, Bundle savedInstanceState) {

        Objects.requireNonNull(requireArguments());
        // Overwrites the field initializer, so timeLines is null whenever newInstance received no
        // or empty time lines; InterviewLayer and the fake card then receive null.
        timeLines = requireArguments().getParcelableArrayList(TIME_LINES);
        // ArrayList.add(index, element) needs index <= size, so this ascending order is required;
        // reordering these lines would throw or shift layers away from their constants.
        layers.add(VIDEO_LAYER_INDEX, new VideoLayer(view, this));
        layers.add(SLIDE_SHOW_LAYER_INDEX, new SlideShowLayer(view, slideshow, images));
        layers.add(MOVE_STICKER_LAYER_INDEX, new MoveStickerLayer(view, this, videoProcessId));
        layers.add(DEFAULT_LAYER_INDEX, new DefaultLayer(view, openedFromTab, -1,this));
        layers.add(INTERVIEW_LAYER_INDEX, new InterviewLayer(view, timeLines));
        layers.add(CREATE_TEXT_LAYER_INDEX, new CreateTextLayer(view, this));
        layers.add(PIN_TO_TIME_LAYER_INDEX, new PinToTimeLayer(view, this));
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.trackStartDownloading);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.trackStateNotify);
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.slideshowTemplateDownloaded);


        // Unlike onCreate, this looks up the tab state directly rather than through
        // createCardTabState.
        Music music = CreateCardController.INSTANCE.getVideoTabState(openedFromTab).getMusic();
        Log.d("EditorFragment", "onVideoViewAvailable. TAB: " + openedFromTab + "; Music: " + ((music != null)? music.getName(): null));

        DefaultLayer defaultLayer = defaultLayer();

        if (defaultLayer != null) {
            defaultLayer.updateMusicTitle(music);
        }

        VideoLayer videoLayer = videoLayer();

        if(videoLayer != null){
            if(music != null){
                videoLayer.setMusic(music, true);
            }

            // Converts the 0–1 factor back to percent; for example, on the interview tab with
            // music, 5 / 100 = 0.05 becomes 5, and without music the result is 0.
            videoLayer.setVideoVolume((int) (getVideoVolume()*100.f));
            videoLayer.setMusicVolume((int) (getMusicVolume()*100.f));
        }

        // A slideshow's length comes from its template and the image count, so the player is
        // capped at that duration instead of the file's own length.
        if (images != null && images.size() > 0 && slideshow != null) {
            if (videoLayer != null) {
                videoLayer.setMaxDuration(slideshow.getDuration(images.size()));
            }
        }

        if (videoLayer != null) {
            // The Uri is set before defaultLayer.videoPrepared so the default layer is told only
            // once the player has its source.
            videoLayer.setUri(mediaUri);
            if (defaultLayer != null) {
                defaultLayer.videoPrepared();
            }

            PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
            if (pinToTimeLayer != null) {
                // The pin-to-time layer gets the slideshow and images when a slideshow exists, and
                // the raw video Uri otherwise.
                if (slideshow != null) {
                    pinToTimeLayer.setSlideshow(slideshow, images);
                }else{
                    pinToTimeLayer.setVideoUri(mediaUri);
                }
            }

        }
    }

    private void onPhotoViewAvailable(final @NonNull FrameLayout view, Bundle savedInstanceState) {
        // TextInfo.gradientId is 1-based while the layers use 0-based positions; for example,
        // gradientId 3 becomes position 2. renderPhotoBioAndUpload adds the 1 back. textInfo is
        // non-null here because isPhotoPreview requires it.
        layers.add(IMAGE_LAYER_INDEX, new ImageLayer(view, mediaUri, textInfo.gradientId - 1));
        layers.add(TEXT_LAYER_INDEX, new TextImageLayer(view, textInfo.content,this));
        // The placeholder fills index 2 so that DefaultLayer sits at index 3 in both modes, which
        // is what lets defaultLayer() skip the mode check.
        layers.add(MOVE_STICKER_LAYER_INDEX, new EmptyLayout(view));
        layers.add(DEFAULT_LAYER_INDEX, new DefaultLayer(view, openedFromTab,textInfo.gradientId - 1, this));
    }

    @Override
    public int contentResId() {
        return R.layout.framelayout;
    }

    @Override
    public void changeLastFragment() {
        // Resumes every layer while this fragment is the last one and pauses them all once another
        // fragment sits on top.
        super.changeLastFragment();

        for (Layer layer : layers) {
            if (isLastFragment()) {
                layer.onResume();
            } else {
                layer.onPause();
            }
        }

        toggleStyleStatusBar(!isLastFragment());
    }

    @Override
    public void onViewAvailable(@NonNull View v, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) v;
        // The view model is scoped to the activity, so the selected hashtag is shared with other
        // fragments of the same activity until onDestroyView clears it.
        hashtagsViewModel = new ViewModelProvider(requireActivity()).get(HashtagsViewModel.class);
        hashtagsViewModel.selectHashtag(requireArguments().getParcelable("createCardFragment.tag"));
        view.setBackgroundColor(Color.BLACK);

        // All layers attach to this rounded inner frame, which starts below the status bar through
        // its top margin; the outer view only supplies the black background.
        FrameLayout frameLayout = new FrameLayout(getContext());
        ViewExtensionsKt.radius(frameLayout, ExKt.dpF(10));
        view.addView(frameLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY,
                ExKt.getStatusBarHeight(),
                0,
                0
        ));

        // Clears the shared create-card state before any layer is built from it when the media
        // came from the gallery.
        if(fromGallery) {
            CreateCardController.INSTANCE.clearState();
        }

        if (isPhotoPreview()) {
            onPhotoViewAvailable(frameLayout, savedInstanceState);
        } else {
            onVideoViewAvailable(frameLayout, savedInstanceState);
        }

        // Each layer's onCreate runs only after the whole list is built, so a layer can rely on
        // its siblings already existing.
        for (Layer layer : layers) {
            layer.onCreate();
        }

        // Work infos arrive for every request tagged with videoProcessId, but only the one whose
        // id matches renderProcessId is acted on, and its state feeds isExecuting.
        Application.Companion.getWorkManager().getWorkInfosByTagLiveData(videoProcessId).observe(getViewLifecycleOwner(), new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> works) {
                for (WorkInfo workInfo : works) {
                    Log.d("WORK INFO", workInfo.toString());

                    if(workInfo.getId().equals(renderProcessId)) {
                        renderState = workInfo.getState();
                        switch (workInfo.getState()) {
                            case SUCCEEDED:
                                hideSplash(true);
                                // A card_id other than -1 in the output data leads to the profile
                                // and closes the editor; the save-to-files path passes -1L, so it
                                // ends with playback resuming and a saved toast instead.
                                long cardId = workInfo.getOutputData().getLong("card_id", -1);
                                if(cardId != -1){
                                    showProfileFragment();
                                    finish();
                                }else{
                                    VideoLayer layer = videoLayer();
                                    if(layer != null){
                                        layer.play();
                                    }
                                    ExKt.toast(R.string.toast_saved_object);

                                }
                                break;
                            // On failure the editor stays open: playback resumes, the splash hides
                            // and an error toast is shown.
                            case FAILED:
                                VideoLayer layer = videoLayer();
                                if(layer != null){
                                    layer.play();
                                }

                                hideSplash(true);
                                ExKt.toast(R.string.toast_error_internal);
                                break;
                            default:
                        }
                    }
                }
            }
        });

    }

    /**
     * Each accessor returns null in the wrong mode, when the list is still shorter than the index,
     * or when the slot holds a different layer type, so every caller null-checks the result.
     */
    @Nullable
    private SlideShowLayer slideShowLayer() {
        if (isPhotoPreview()) return null;
        if (SLIDE_SHOW_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(SLIDE_SHOW_LAYER_INDEX);
            if (layer instanceof SlideShowLayer) {
                return (SlideShowLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private TextImageLayer textImageLayer() {
        if (!isPhotoPreview()) return null;
        if (TEXT_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(TEXT_LAYER_INDEX);
            if (layer instanceof TextImageLayer) {
                return (TextImageLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private ImageLayer imageLayer() {
        if (!isPhotoPreview()) return null;
        // Index 0 exists once the list is non-empty; in video mode the mode check has already
        // returned null.
        if (layers.size() > 0) {
            Layer layer = layers.get(IMAGE_LAYER_INDEX);
            if (layer instanceof ImageLayer) {
                return (ImageLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private DefaultLayer defaultLayer() {
        // Not gated by mode, because both modes place a DefaultLayer at index 3.
        if (DEFAULT_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(DEFAULT_LAYER_INDEX);
            if (layer instanceof DefaultLayer) {
                return (DefaultLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private VideoLayer videoLayer() {
        if (isPhotoPreview()) return null;
        if (layers.size() > 0) {
            Layer layer = layers.get(VIDEO_LAYER_INDEX);
            if (layer instanceof VideoLayer) {
                return (VideoLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private CreateTextLayer createTextLayer() {
        if (isPhotoPreview()) return null;
        if (CREATE_TEXT_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(CREATE_TEXT_LAYER_INDEX);
            if (layer instanceof CreateTextLayer) {
                return (CreateTextLayer) layer;
            }
        }
        return null;
    }
    @Nullable
    private PinToTimeLayer pinToTimeLayer() {
        if (isPhotoPreview()) return null;
        if (PIN_TO_TIME_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(PIN_TO_TIME_LAYER_INDEX);
            if (layer instanceof PinToTimeLayer) {
                return (PinToTimeLayer) layer;
            }
        }
        return null;
    }

    @Nullable
    private InterviewLayer interviewLayer() {
        if (isPhotoPreview()) return null;
        if (INTERVIEW_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(INTERVIEW_LAYER_INDEX);
            if (layer instanceof InterviewLayer) {
                return (InterviewLayer) layer;
            }
        }
        return null;
    }
    @Nullable
    private MoveStickerLayer moveStickerLayer() {
        if (isPhotoPreview()) return null;
        if (MOVE_STICKER_LAYER_INDEX < layers.size()) {
            Layer layer = layers.get(MOVE_STICKER_LAYER_INDEX);
            if (layer instanceof MoveStickerLayer) {
                return (MoveStickerLayer) layer;
            }
        }
        return null;
    }

    @Override
    public List<PinToTimeElement> getStickers() {
        // Returns null in photo mode or before the sticker layer exists.
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        if(moveStickerLayer != null){
            return moveStickerLayer.getStickers();
        }
        return null;
    }

    @Override
    public void pinTime(PinToTimeElement element) {
        // Opens the pin-to-time layer only when it is missing or hidden, then applies the
        // sticker's range through onActiveSticker either way.
        Layer layer = pinToTimeLayer();
        if(layer == null || !layer.isVisibleForUser()){
            setActive(PIN_TO_TIME_LAYER_INDEX);
        }
        onActiveSticker(element);
    }

    @Override
    public void onActiveSticker(PinToTimeElement element) {
        Log.d("Editor", "onActiveSticker: from: " + element.getFromTime() + "; to: " + element.getToTime());
        VideoLayer videoLayer = videoLayer();
        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();

        // Stops the pin layer's own playback and narrows its range to the sticker's from/to times,
        // then pauses the video so the frame holds still while the range is edited.
        if(pinToTimeLayer != null) {
            pinToTimeLayer.setNeedPlaying(false);
            pinToTimeLayer.setRange(element.id, element.getFromTime(), element.getToTime());
        }
        if(videoLayer != null) {
            videoLayer.pause();
        }
    }

    private void setActive(int index) {
        // In photo mode the index is ignored and every layer is shown.
        if (isPhotoPreview()) {
            for (int i = 0; i < layers.size(); i++) {
                layers.get(i).show();
            }
        } else {
            for (int i = 0; i < layers.size(); i++) {
                // video, sticker and slideshow layers keep their visibility
                if (i == VIDEO_LAYER_INDEX || i == MOVE_STICKER_LAYER_INDEX || (slideshow != null && i == SLIDE_SHOW_LAYER_INDEX)) continue;
                // The interview layer stays visible alongside the default and pin-to-time layers.
                // For example, setActive(5) shows only the create-text layer among the toggled
                // ones, hiding slots 3, 4 and 6, and also slot 1 when there is no slideshow.
                if (i == INTERVIEW_LAYER_INDEX && (index == DEFAULT_LAYER_INDEX || index == PIN_TO_TIME_LAYER_INDEX)) {
                    layers.get(i).show();
                }else if (index == i) {
                    layers.get(i).show();
                } else {
                    layers.get(i).hide();
                }

            }
        }
    }

    @Override
    public SwipeType getSwipeType() {
        return SwipeType.NONE;
    }

    @Override
    public void onResume() {
        super.onResume();

        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        CreateTextLayer createTextLayer = createTextLayer();
        DefaultLayer defaultLayer = defaultLayer();

        // Walks from the top layer down and keeps the video paused while the pin-to-time layer is
        // visible and not playing, the text editor is open, the music sheet is shown or the splash
        // is up; every other layer resumes.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if(layers.get(i) instanceof VideoLayer){
                if (pinToTimeLayer != null && pinToTimeLayer.isVisibleForUser() && !pinToTimeLayer.isNeedPlaying()) {
                    layers.get(i).onPause();
                }else if(createTextLayer != null && createTextLayer.isVisibleForUser()){
                    layers.get(i).onPause();
                }else if (defaultLayer != null && defaultLayer.isMusicBottomSheetVisible()) {
                    layers.get(i).onPause();
                } else if (isSplashSowing()) {
                    layers.get(i).onPause();
                } else {
                    layers.get(i).onResume();
                }
            }else{
                layers.get(i).onResume();
            }
        }

        if (isPhotoPreview()) {
            TextImageLayer textImageLayer = textImageLayer();
            // In photo mode the text field takes focus only when the bio text is still empty.
            if (textImageLayer != null && textImageLayer.isVisibleForUser() && TextUtils.isEmpty(textInfo.content)) {
                textImageLayer.focus();
            }
        } else {
            if(createTextLayer != null && createTextLayer.isVisibleForUser()){
                createTextLayer.focus();
            }
        }
        toggleStyleStatusBar(!isLastFragment());

    }

    @Override
    public void onPause() {
        // Every layer pauses before super.onPause, and a music preview is stopped only while its
        // bottom sheet is visible.
        for (Layer layer : layers) {
            layer.onPause();
        }
        toggleStyleStatusBar(!isLastFragment());


        if (defaultLayer() != null && defaultLayer().isMusicBottomSheetVisible()) {
            MusicController.stop();
        }

        super.onPause();
    }

    @Override
    public void addSticker() {
        // Emoji stickers are typed in the text editor, like any other text sticker.
        addText();
    }

    @Override
    public void addText() {
        Log.d("Editor", "addText");

        // Starts FontsWorker so fonts can load while the text editor opens.
        FontsWorker.Companion.start(getContext());
        VideoLayer videoLayer = videoLayer();
        CreateTextLayer createTextLayer = createTextLayer();
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        // Clears any sticker selection before the text layer takes over.
        if(moveStickerLayer != null) {
            moveStickerLayer.clearSelection();
        }
        setActive(CREATE_TEXT_LAYER_INDEX);
        View rootView = getView();
        // Without a view or handler the method returns after setActive, so in that case the video
        // is not paused and the editor is not focused.
        if(rootView == null) return;

        Handler handler = rootView.getHandler();
        if(handler == null) return;

        // Waits 200 ms before pausing and focusing; the layers were captured before posting, so
        // the lambda acts on the same instances.
        handler.postDelayed(() -> {
            if (videoLayer != null) {
                videoLayer.pause();
            }
            if (createTextLayer != null) {
                createTextLayer.focus();
            }

        }, 200);

    }

    @Override
    public boolean isMaxBioTextLengthExceeded(){
        TextImageLayer textImageLayer = textImageLayer();
        // Always false in video mode, because textImageLayer() returns null there.
        return textImageLayer != null && textImageLayer.isMaxLengthExceeded();
    }

    @Override
    public void onTextChanged(String text){
        // Forwards every bio text edit to the default layer.
        DefaultLayer defaultLayer = defaultLayer();
        if (defaultLayer != null) {
            defaultLayer.onBioTextChanged(text);
        }
    }

    public void renderPhotoBioAndSaveToFiles(){
    }

    public void renderPhotoBioAndUpload(){
        // Only photo mode can upload a bio; without storage permission it asks for it and stops,
        // so the user has to trigger the upload again.
        if(!isPhotoPreview()){
            return;
        }

        if(!isStoragePermission()){
            requestStoragePermission(0);
            return;
        }

        TextImageLayer textImageLayer = textImageLayer();
        ImageLayer imageLayer = imageLayer();
        // Text at or above the minimum length proceeds, but empty text still returns silently;
        // text below the minimum goes to the else branch, where the default layer is told about
        // it.
        if(textImageLayer != null && !textImageLayer.isBelowMinLength() && imageLayer != null){
            if(TextUtils.isEmpty(textImageLayer.getText())){
                return;
            }

            // A positive cardId means an existing card, which is edited on the server; 0, the
            // default from the two-argument TextInfo constructor, creates a new card.
            if(textInfo.cardId > 0){
                // The color position goes back to the 1-based id; for example, position 2 is sent
                // as 3.
                CardEditRequest.Params params = new CardEditRequest.Params(
                        imageLayer.getCurrentColorPosition() + 1,
                        textImageLayer.getText(),
                        textInfo.cardOrder,
                        null
                    );
                cardEditRequest = new CardEditRequest(textInfo.cardId, params);
                showSplash(true, false);
                // The Kotlin callback must return Unit.INSTANCE. The splash hides in both
                // outcomes, and the editor stays open on error so the user can retry.
                cardEditRequest.executeUI((aBoolean, apiError) -> {
                    hideSplash(true);

                    if(apiError == null){
                        // Replacing textInfo after a successful edit makes onDestroyView push the
                        // new text and gradient into AccountManager.updateCard.
                        textInfo = new TextInfo(textInfo.cardId, textImageLayer.getText(), imageLayer.getCurrentColorPosition() + 1 , textInfo.cardOrder);
                        closeUserCardsFragment();
                        finish();
                    }else{
                        ExKt.toast(R.string.toast_error_card_edit);
                    }
                    return Unit.INSTANCE;
                });
            }else{
                // A new bio is added locally as a fake card and its image upload is started before
                // the editor closes onto the profile.
                CardData fakePhotoBio = CardData.Companion.buildFakePhotoBio(mediaUri, textImageLayer.getText(), imageLayer.getCurrentColorPosition() + 1);
                AccountManager.INSTANCE.addCard(fakePhotoBio);
                UploadWorker.Companion.goImage(fakePhotoBio.getId());
                showProfileFragment();
                finish();
            }
        }else if(textImageLayer != null && textImageLayer.isBelowMinLength()){
            DefaultLayer defaultLayer = defaultLayer();
            if(defaultLayer != null){
                defaultLayer.onTryToSaveBioWithEmptyText();
            }
        }
    }

    /**
     * Returns false when no render has been started. A render whose state has not been observed
     * yet, or whose state is unfinished, counts as executing.
     */
    private boolean isExecuting() {
        if(renderProcessId == null) return false;

        WorkInfo.State state = renderState;
        if(state == null) return true;
        return !state.isFinished();
    }

    public void renderVideoAndSaveToFiles() {
        Log.d("Editor", "renderVideoAndSaveToFiles");
        // Without storage permission it asks for it and stops; a render already in flight also
        // blocks a second one.
        if(!isStoragePermission()){
            requestStoragePermission(0);
            return;
        }

        if (isExecuting()) {
            Log.e("Editor", "renderVideoAndSaveToFiles. Executing");
            return;
        }

        MoveStickerLayer stickerLayer = moveStickerLayer();
        VideoLayer videoLayer = videoLayer();


        // Both layers exist only in video mode, so in photo mode this returns before the splash
        // appears.
        if (stickerLayer == null || videoLayer == null) return;
        showSplash(true, false);
        videoLayer.pause();

        Music music = CreateCardController.INSTANCE.getVideoTabState(openedFromTab).getMusic();
        Size videoSize = videoLayer.getVideoSize();
        Size surfaceSize = videoLayer.getSurfaceSize();
        // Stickers are saved scaled from surface size to video size so their placement matches the
        // rendered frames.
        ArrayList<String> stickers = stickerLayer.saveStickers(surfaceSize.getWidth(), surfaceSize.getHeight(), videoSize.getWidth(), videoSize.getHeight());

        // True when the surface is taller than the sticker container, that is, when the preview
        // cuts off part of the video vertically.
        boolean isVerticalCropped = surfaceSize.getHeight() > stickerLayer.getContainer().getMeasuredHeight();
        OneTimeWorkRequest videoFile;

        // Slideshows have no recorded audio of their own: with music the mix is music 100 and
        // microphone 0, otherwise 0 and 100. These writes change the static fields for every
        // instance.
        if (slideshow != null) {
            if(music != null){
                musicVolume = 100;
                microphoneVolume = 0;
            }else{
                musicVolume = 0;
                microphoneVolume = 100;
            }

            // The slideshow render starts from the template's cached file and passes the image
            // list; -1L marks this as a save without a card, which the observer turns into a
            // toast.
            videoFile = VideoRenderWorker.Companion.processVideo(
                    slideshow.getCachedFile().getAbsolutePath(),
                    videoProcessId,
                    openedFromTab,
                    stickerLayer.getContainer().getMeasuredWidth() + "x" + stickerLayer.getContainer().getMeasuredHeight(),
                    videoSize.getWidth() + "x" + videoSize.getHeight(),
                    isVerticalCropped,
                    stickers,
                    musicVolume / 100.f,
                    microphoneVolume / 100.f,
                    this.slideshow,
                    images,
                    -1L

                    );
        }else{
            // The plain video path renders the media file, with the volume factors taken from the
            // tab state through the two getters.
            videoFile = VideoRenderWorker.Companion.processVideo(
                    ExKt.toFile(this.mediaUri).getAbsolutePath(),

                    videoProcessId,
                    openedFromTab,
                    stickerLayer.getContainer().getMeasuredWidth() + "x" + stickerLayer.getContainer().getMeasuredHeight(),
                    videoSize.getWidth() + "x" + videoSize.getHeight(),
                    isVerticalCropped,
                    stickers,
                    getMusicVolume(),
                    getVideoVolume(),
                    this.slideshow,
                    images,
                    -1L
                    );
        }

        // Recording the id before enqueueing lets the observer match this request; resetting
        // renderState makes isExecuting report it as running until the first callback.
        renderProcessId = videoFile.getId();
        renderState = null;
        Application.Companion.getWorkManager().enqueueUniqueWork(
                "render_and_save" + ExKt.ts(),
                ExistingWorkPolicy.KEEP,
                videoFile
        );
    }

    public void renderVideoAndUpload() {
        Log.d("Editor", "renderVideoAndUpload");

        if(!isStoragePermission()){
            requestStoragePermission(0);
            return;
        }

        // The same guards as the save path, so a second tap during a render does nothing.
        if (isExecuting()) {
            Log.e("Editor", "renderVideoAndUpload. Executing");
            return;
        }

        MoveStickerLayer stickerLayer = moveStickerLayer();
        VideoLayer videoLayer = videoLayer();


        if (stickerLayer == null || videoLayer == null) return;
        showSplash(true, false);
        videoLayer.pause();

        CreateCardController createCardController = CreateCardController.INSTANCE;
        Music music = createCardController.getVideoTabState(openedFromTab).getMusic();
        Size videoSize = videoLayer.getVideoSize();
        Size surfaceSize = videoLayer.getSurfaceSize();
        ArrayList<String> stickers = stickerLayer.saveStickers(surfaceSize.getWidth(), surfaceSize.getHeight(), videoSize.getWidth(), videoSize.getHeight());
        ArrayList<String> textFromTextStickers = stickerLayer.getTextFromStickers();

        // The render output path lies in the process's private folder; the fake card points at it
        // before the file exists.
        File finalVideo = new File(Blaster.getPrivateFolder(videoProcessId), "final_video.mp4");
        // The fake card is added to the account before rendering, so the profile can list it while
        // the render and upload run.
        CardData fakeCard = CardData.Companion.buildFakeVideoCard(finalVideo, 0, true, 0,0,timeLines);
        AccountManager.INSTANCE.addCard(fakeCard);
        // Stores the tab, music, selected hashtag and sticker texts under the fake card's id for
        // the later upload.
        createCardController.addFakeCardMeta(fakeCard.getId(), openedFromTab, createCardController.getVideoTabState(openedFromTab).getMusic(), hashtagsViewModel.getSelectedHashtag(), textFromTextStickers);

        boolean isVerticalCropped = surfaceSize.getHeight() > stickerLayer.getContainer().getMeasuredHeight();
        OneTimeWorkRequest videoFile;

        if (slideshow != null) {
            if(music != null){
                musicVolume = 100;
                microphoneVolume = 0;
            }else{
                musicVolume = 0;
                microphoneVolume = 100;
            }

            videoFile = VideoRenderWorker.Companion.processVideo(
                    slideshow.getCachedFile().getAbsolutePath(),
                    videoProcessId,
                    openedFromTab,
                    stickerLayer.getContainer().getMeasuredWidth() + "x" + stickerLayer.getContainer().getMeasuredHeight(),
                    videoSize.getWidth() + "x" + videoSize.getHeight(),
                    isVerticalCropped,
                    stickers,
                    musicVolume / 100.f,
                    microphoneVolume / 100.f,
                    this.slideshow,
                    images,
                    fakeCard.getId()
            );
        }else{
            videoFile = VideoRenderWorker.Companion.processVideo(
                    ExKt.toFile(this.mediaUri).getAbsolutePath(),
                    videoProcessId,
                    openedFromTab,
                    stickerLayer.getContainer().getMeasuredWidth() + "x" + stickerLayer.getContainer().getMeasuredHeight(),
                    videoSize.getWidth() + "x" + videoSize.getHeight(),
                    isVerticalCropped,
                    stickers,
                    getMusicVolume(),
                    getVideoVolume(),
                    this.slideshow,
                    images,
                    fakeCard.getId()
            );
        }

        renderProcessId = videoFile.getId();
        renderState = null;
        // The unique name is the card id with REPLACE, so enqueueing again for the same card
        // replaces earlier work. The upload is chained after the render, and WorkManager runs it
        // only once the render succeeds.
        WorkContinuation work = Application.Companion.getWorkManager().beginUniqueWork(
                String.valueOf(fakeCard.getId()),
                ExistingWorkPolicy.REPLACE,
                videoFile);

        work.then(UploadWorker.Companion.getUploadVideoRequest()).enqueue();
    }

    @Override
    public void updateMusic(@Nullable final Music music, boolean start) {
        Log.d("EditorFragment", "updateMusic: " + (music != null ? music.getName() : null));
        // The tab state is updated first, so a later render or notification reads the new choice.
        CreateCardController.INSTANCE.getVideoTabState(openedFromTab).setMusic(music);

        DefaultLayer defaultLayer = defaultLayer();
        if (defaultLayer != null) {
            defaultLayer.updateMusicTitle(music);
        }

        VideoLayer videoLayer = videoLayer();

        if(videoLayer != null){
            videoLayer.setMusic(music, start);
            // The volume is recomputed after the music change; for example, clearing the music
            // with null makes getMusicVolume return 0.
            videoLayer.setMusicVolume((int) (getMusicVolume() * 100.f));
        }
    }

    @Override
    public void onMusicVolumeChanged(int progress){
        Log.d("EditorFragment", "onMusicVolumeChanged: " + progress);
        VideoLayer videoLayer = videoLayer();
        if(videoLayer != null){
            // The progress value goes straight to the player on the same percent scale used in
            // onVideoViewAvailable.
            videoLayer.setMusicVolume(progress);
        }
    }

    @Override
    public void onVideoVolumeChanged(int progress){
        Log.d("EditorFragment", "onVideoVolumeChanged: " + progress);
        VideoLayer videoLayer = videoLayer();
        if(videoLayer != null){
            videoLayer.setVideoVolume(progress);
        }
    }

    public void emojiKeyboard() {
        // Only photo mode has a text image layer, so in video mode this does nothing.
        TextImageLayer textImageLayer = textImageLayer();
        if (textImageLayer != null) {
            textImageLayer.showEmoji();
        }
    }

    @Override
    public void setGradientId(int id){
        // Forwards the 0-based color position to the image layer in photo mode.
        ImageLayer imageLayer = imageLayer();
        if (imageLayer != null) {
            imageLayer.setCurrentColorPosition(id);
        }
    }

    @Override
    public boolean isPhotoPreview() {
        // True only when openedFromTab equals 3 and a TextInfo exists; every accessor and
        // lifecycle branch depends on this test.
        return openedFromTab == DEFAULT_LAYER_INDEX && textInfo != null;
    }

    @Override
    public boolean isVideoPrepared() {
        return videoPrepared;
    }

    @Override
    public void toggleSound() {
    }

    /**
     * The dialog is built once and reused. "Reshoot" posts notification trackStateNotify, deletes
     * the final video, and reopens capture unless capture is already open. "Exit" clears the state
     * and returns to the profile.
     */
    private AlertDialog closeAlertDialog() {
        // The reshoot action deletes the final video before reopening capture.
        if (closeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog);
            builder.setMessage(R.string.alert_preview_close);
            builder.setNegativeButton(R.string.general_cancel, null);
            builder.setNeutralButton(R.string.alert_preview_reshoot, (dialog, which) -> {
                NotificationCenter.INSTANCE.postNotificationUI(NotificationCenter.trackStateNotify);
                CreateCardController.INSTANCE.removeFinalVideo();
                addCreateCardFragment();
                finish();
            });
            builder.setPositiveButton(R.string.alert_preview_exit, (dialog, which) -> {
                CreateCardController createCardController = CreateCardController.INSTANCE;
                createCardController.clearState();
                createCardController.removeFinalVideo();

                closeCreateCardAndEditor();
                finish();
            });
            closeDialog = builder.create();
        }
        return closeDialog;
    }
    private AlertDialog closeAlertDialogActiveStickers() {
        // Built once; continuing clears the create-card state and deletes the final video, then
        // closes only this fragment, without switching the main page.
        if (closeDialogActiveStickers == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog);
            builder.setMessage(R.string.alert_preview_close);
            builder.setNegativeButton(R.string.general_cancel, null);
            builder.setPositiveButton(R.string.general_continue, (dialog, which) -> {

                CreateCardController createCardController = CreateCardController.INSTANCE;
                createCardController.clearState();
                createCardController.removeFinalVideo();

                finish();
            });
            closeDialogActiveStickers = builder.create();
        }
        return closeDialogActiveStickers;
    }

    private void closeCreateCardAndEditor(){
        // Removes every editor and capture fragment in one transaction and switches the main
        // screen to the profile page. commitAllowingStateLoss lets it run even after the state has
        // been saved, and an empty transaction is not committed.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
                if (fragment instanceof EditorFragment || fragment instanceof CreateCardFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof MainFragment) {
                    ((MainFragment) fragment).setCurrentPage(MainPage.PROFILE);
                }
            }
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void showProfileFragment(){
        // Like closeCreateCardAndEditor, but it also removes the gallery, ideas, user-cards and
        // profile-quality screens, so the profile page ends up visible.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
                if (fragment instanceof EditorFragment
                        || fragment instanceof GalleryPickerFragment
                        || fragment instanceof CreateCardFragment
                        || fragment instanceof GalleryFragment
                        || fragment instanceof IdeasFragment
                        || fragment instanceof IdeaCardsFragment
                        || fragment instanceof IdeaDetailsFragment
                        || fragment instanceof IdeaPromoCardsFragment
                        || fragment instanceof UserCardsFragment
                        || fragment instanceof ProfileQualityFragment
                ) {
                    transaction.remove(fragment);
                } else if (fragment instanceof MainFragment) {
                    ((MainFragment) fragment).setCurrentPage(MainPage.PROFILE);
                }
            }
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }
    private void closeUserCardsFragment(){
        // Removes only user-card screens after a bio edit and switches the main fragment to the
        // profile page.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
                if (fragment instanceof UserCardsFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof MainFragment) {
                    ((MainFragment) fragment).setCurrentPage(MainPage.PROFILE);
                }
            }
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void addCreateCardFragment() {
        // Nothing is reopened for the GALLERY tab. For other tabs, nothing is reopened if a capture
        // or gallery screen already exists.
        if(openedFromTab == CreateCardController.GALLERY) return;

        FragmentManager manager = getFragmentManager();
        if (manager == null) return;
        boolean canOpenCreateCardFragment = true;
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof CreateCardFragment || fragment instanceof GalleryFragment) {
                canOpenCreateCardFragment = false;
                break;
            }
        }
        if (canOpenCreateCardFragment) {
            // The capture screen reopens on the multi-video tab with the currently selected
            // hashtag.
            addFragment(CreateCardFragment.Companion.newInstance(CreateCardFragment.TAB_MULTI_VIDEO, -1L, null, hashtagsViewModel.getSelectedHashtag()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The create-card state is saved each time the fragment stops.
        CreateCardController.INSTANCE.saveState();
    }

    @Override
    public boolean onBackPressed() {
        // The checks run from the innermost editing state outward, and the first match handles the
        // press. Photo mode hides the keyboard and closes.
        if (isPhotoPreview()) {
            View rootView = getView();
            if(rootView != null) {
                ExKt.hideKeyboard(rootView);
            }
            finish();
            return false;
        }

        CreateTextLayer createTextLayer = createTextLayer();
        // Going back from the text editor commits the typed text as a sticker and returns to the
        // default layer.
        if (createTextLayer != null && createTextLayer.isVisibleForUser()) {
            createTextLayer.addSticker();
            setActive(DEFAULT_LAYER_INDEX);
            return false;
        }

        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        // Going back from pin-to-time discards the range edits, resumes playback and returns to
        // the default layer.
        if (pinToTimeLayer != null && pinToTimeLayer.isVisibleForUser()) {
            pinToTimeLayer.cancelChanges();
            onPlayPlayer();
            setActive(DEFAULT_LAYER_INDEX);
            return false;
        }
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        if(moveStickerLayer != null && moveStickerLayer.getEditStickerPopup().isShowing()){
            hideEditStickerPopup();
            return false;
        }

        // When the media did not come from the gallery and both interview and multipart recordings
        // have no parts, the reshoot/exit dialog asks the user instead of closing.
        if (!fromGallery &&
                InterviewController.INSTANCE.getInterview().getParts().isEmpty() &&
                MultipartVideoController.INSTANCE.getMultipartVideo().getParts().isEmpty()) {
            closeAlertDialog().show();
            return false;
        }

        // Existing stickers would be lost, so the user confirms before leaving.
        if (moveStickerLayer != null && moveStickerLayer.hasStickers()) {
            closeAlertDialogActiveStickers().show();
            return false;
        }

        // Posting trackStateNotify before finishing matches what the reshoot button does.
        NotificationCenter.INSTANCE.postNotificationUI(NotificationCenter.trackStateNotify);
        finish();
        return false;
    }

    @Override
    public void onSticker(StickerTextInfo stickerTextInfo, TextStickerElement element) {
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        VideoLayer videoLayer = videoLayer();
        // A finished text sticker is added, the default layer returns and playback resumes.
        if (moveStickerLayer != null) {
            moveStickerLayer.addSticker(stickerTextInfo, element);
        }
        setActive(DEFAULT_LAYER_INDEX);
        if (videoLayer != null) {
            videoLayer.play();
        }
    }

    @Override
    public void onMovingSticker(boolean isMoving) {
        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        VideoLayer videoLayer = videoLayer();
        if(videoLayer == null) return;

        // While pin-to-time is open, the drag is handled there and the layer visibility stays as
        // it is.
        if(pinToTimeLayer != null && pinToTimeLayer.isVisibleForUser()){
            pinToTimeLayer.onMovingSticker(isMoving);
            return;
        }

        // Dragging pauses the video and hides slots 3 to 6 (slot 2 itself is skipped by
        // setActive); releasing plays and returns to the default layer.
        if (isMoving) {
            videoLayer.pause();
            setActive(MOVE_STICKER_LAYER_INDEX);
        } else {
            videoLayer.play();
            setActive(DEFAULT_LAYER_INDEX);
        }
    }

    @Override
    public void onVideoPositionChanged(long time) {
        // Fans each player position out to every time-aware layer that exists in the current mode.
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        InterviewLayer interviewLayer = interviewLayer();
        SlideShowLayer slideShowLayer = slideShowLayer();

        if (moveStickerLayer != null) {
            moveStickerLayer.setCurrentPosition(time);
        }
        if (pinToTimeLayer != null) {
            pinToTimeLayer.setCurrentPosition(time);
        }
        if (interviewLayer != null) {
            interviewLayer.setCurrentPosition(time);
        }
        if (slideShowLayer != null) {
            slideShowLayer.setCurrentPosition(time);
        }
    }

    @Override
    public void onVideoDuration(long time) {

        // For a slideshow, the template duration for the image count replaces the player's
        // reported duration, matching the cap set in onVideoViewAvailable.
        if (slideshow != null && images != null) {
            time = slideshow.getDuration(images.size());
        }

        DefaultLayer defaultLayer = defaultLayer();
        if (defaultLayer != null) {
            defaultLayer.onVideoDuration(time);
        }

        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        if (pinToTimeLayer != null) {
            pinToTimeLayer.setVideoDuration(time);
        }

    }

    @Override
    public boolean isActivePinToTime(){
        // False in photo mode or before the layer exists.
        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();

        if(pinToTimeLayer == null){
            return false;
        }

        return pinToTimeLayer.isVisibleForUser();
    }

    @Override
    public void editSticker(TextStickerElement element) {
        // addText shows the text layer first, then the sticker's content is loaded into it on the
        // UI thread.
        addText();
        CreateTextLayer createTextLayer = createTextLayer();

        Blaster.runInUI(() -> {
            if(createTextLayer != null){
                createTextLayer.fromSticker(element);
            }
        });
    }


    @Override
    public void onVideoStateChanged(boolean playing) {
        // Keeps the pin-to-time play control in step with the player.
        PinToTimeLayer pinToTimeLayer = pinToTimeLayer();
        if(pinToTimeLayer != null){
            pinToTimeLayer.togglePlayState(playing);
        }
    }

    @Override
    public long getVideoDuration() {
        VideoLayer videoLayer = videoLayer();
        if(videoLayer != null){
            // A missing layer or a non-positive duration is reported as 0.
            long duration = videoLayer.videoDuration;
            if(duration > 0){
                return duration;
            }
        }
        return 0;
    }

    @Override
    public HashtagsViewModel getHashtagViewModel() {
        // Throws a NullPointerException with this message if a layer asks before onViewAvailable
        // has created the view model.
        return Objects.requireNonNull(hashtagsViewModel, "Hashtag view model is not initialized yet");
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return getViewLifecycleOwner();
    }

    @Override
    public void onTimeCurrentChange(long fromTime) {
        // A seek from the pin-to-time timeline moves the player and repositions stickers and
        // slides directly, rather than waiting for onVideoPositionChanged.
        VideoLayer videoLayer = videoLayer();
        if (videoLayer != null) {
            videoLayer.seekTo(fromTime);
        }

        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        if (moveStickerLayer != null) {
            moveStickerLayer.setCurrentPosition(fromTime);
        }

        SlideShowLayer slideShowLayer = slideShowLayer();
        if (slideShowLayer != null) {
            slideShowLayer.setCurrentPosition(fromTime);
        }
    }

    @Override
    public void onPlayPlayer() {
        VideoLayer videoLayer = videoLayer();
        if (videoLayer != null) {
            videoLayer.play();
        }
    }

    @Override
    public void onPausePlayer() {
        VideoLayer videoLayer = videoLayer();
        if (videoLayer != null) {
            videoLayer.pause();
        }
    }

    @Override
    public void onHidePinToTimeLayer() {
        Log.d("Editor", "onHidePinToTimeLayer");
        // The default layer returns even if the video or sticker layer is missing; only the
        // sticker re-showing and playback depend on them.
        setActive(DEFAULT_LAYER_INDEX);
        VideoLayer videoLayer = videoLayer();
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        if(videoLayer == null || moveStickerLayer == null) return;

        List<PinToTimeElement> stickers = getStickers();
        if (stickers != null) {
            // Stickers that were hidden outside their range during pinning become visible again.
            for (int i = 0; i < stickers.size(); i++) {
                stickers.get(i).show();
            }
        }
        videoLayer.play();
    }

    @Override
    public void onStickerDurationChanged(long id, long fromTime, long toTime) {
        List<PinToTimeElement> stickers = getStickers();
        if(stickers != null) {
            PinToTimeElement sticker;

            // Linear search by id; only the first match gets the new timing, and an unknown id
            // changes nothing.
            for (int i = 0; i < stickers.size(); i++) {
                if(id == stickers.get(i).id){
                    sticker = stickers.get(i);
                    Log.d("Editor", "onStickerDurationChangedCurrent sticker: " + ((TextStickerElement) sticker).getText() + "; From " + fromTime + "; To " + toTime);
                    sticker.setPinTiming(fromTime, toTime);
                    break;

                }
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if(id == NotificationCenter.trackStartDownloading) {
            DefaultLayer defaultLayer = defaultLayer();
            if (defaultLayer != null) {
                // The downloading indicator appears only when the tab state has music selected.
                if(createCardTabState != null && createCardTabState.getMusic() != null) {
                    defaultLayer.showMusicDownloading();
                }
            }
        }else if(id == NotificationCenter.trackStateNotify){
            // After 2000 ms the indicator hides and the tab's music is reapplied without autoplay;
            // the lambda looks up the default layer again when it runs.
            ExKt.postUI(() -> {
                DefaultLayer defaultLayer = defaultLayer();
                if(defaultLayer != null){
                    defaultLayer.hideMusicDownloading();
                    Music music = CreateCardController.INSTANCE.getVideoTabState(openedFromTab).getMusic();
                    if(music != null) {
                        updateMusic(music, false);
                    }
                }

            }, 2000L);
        }

    }

    @Override
    public void onDestroyView() {
        // Tears down the player and unsubscribes the observers that onVideoViewAvailable added,
        // before super.onDestroyView.
        DefaultLayer defaultLayer = defaultLayer();
        if (defaultLayer != null) {
            defaultLayer.hideMusicDownloading();
        }

        VideoLayer videoLayer = videoLayer();
        if (videoLayer != null) {
            videoLayer.destroy();
        }

        NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.trackStartDownloading);
        NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.trackStateNotify);
        NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.slideshowTemplateDownloaded);

        if(cardEditRequest != null){
            cardEditRequest.cancel();
        }

        // For an existing bio card, the account copy is updated from textInfo, which holds the
        // edited values only after a successful edit.
        if(isPhotoPreview() && textInfo.cardId > 0){
            AccountManager.INSTANCE.updateCard(textInfo.cardId, textInfo.gradientId, textInfo.content, textInfo.cardOrder);
        }

        if(hashtagsViewModel != null){
            // Clearing here stops the hashtag from carrying over to the next editor that shares
            // the activity-scoped view model.
            hashtagsViewModel.clearSelectedHashtag();
        }

        super.onDestroyView();
    }

    private float getVideoVolume(){
        // Returns the microphone factor only when the tab state has the microphone enabled; for
        // example, microphoneVolume 100 gives 1.0, and a disabled microphone gives 0.
        if(createCardTabState != null && createCardTabState.getMicrophoneEnabled()){
            return microphoneVolume / 100.f;
        }
        return 0.f;
    }

    private float getMusicVolume(){
        // Returns the music factor only when music is selected in the tab state, and 0 otherwise.
        if(createCardTabState != null && createCardTabState.getMusic() != null){
            return musicVolume / 100.f;
        }
        return 0.f;
    }

    @Override
    public void hideEditStickerPopup(){
        // Also used by onBackPressed to dismiss the sticker edit popup.
        MoveStickerLayer moveStickerLayer = moveStickerLayer();
        if(moveStickerLayer != null){
            moveStickerLayer.hideEditStickerPopup();
        }
    }

    /**
     * Parcelable bio payload: gradientId is 1-based, since the layers subtract 1, and a cardId of
     * 0 means the card has not been created yet.
     */
    public static class TextInfo implements Parcelable {
        public final long cardId;
        public final String content;
        public final int gradientId;
        public final int cardOrder;

        public TextInfo(long cardId, String content, int gradientId, int cardOrder) {
            this.cardId = cardId;
            this.content = content;
            this.gradientId = gradientId;
            this.cardOrder  =cardOrder;
        }

        public TextInfo(String content, int gradientId) {
            this.cardId = 0;
            this.content = content;
            this.gradientId = gradientId;
            this.cardOrder = 0;
        }

        /**
         * Fields are read in the order writeToParcel writes them (content, gradientId, cardId,
         * cardOrder); changing one order without the other corrupts the values.
         */
        public TextInfo(Parcel in) {
            content = in.readString();
            gradientId = in.readInt();
            cardId = in.readLong();
            cardOrder = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeInt(gradientId);
            dest.writeLong(cardId);
            dest.writeInt(cardOrder);
        }

        /**
         * Lets Bundle.getParcelable rebuild TextInfo from the arguments in onCreate.
         */
        public static final Creator<TextInfo> CREATOR = new Creator<TextInfo>() {
            @Override
            public TextInfo createFromParcel(Parcel in) {
                return new TextInfo(in);
            }

            @Override
            public TextInfo[] newArray(int size) {
                return new TextInfo[size];
            }
        };
    }
}
