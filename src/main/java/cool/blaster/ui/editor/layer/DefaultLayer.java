/*
 * Builds the editing overlay drawn over a video or photo-bio preview: a top bar with close, music
 * button or bio-length hint, and save, plus a bottom bar with hashtag, user name, edit icons and
 * done. Every user action is forwarded to the Callback, which owns playback, rendering and hashtag
 * data; the layer keeps only view state. The current track is read back from
 * CreateCardController's state for openedFromTab, and each music and hashtag sheet pauses the
 * player while shown and resumes it on dismiss. The constructor builds the top bar, then the
 * bottom bar, and attaches the hashtag observers last, after hashtagView and hashtagBtnView are
 * placed.
 */
package cool.blaster.ui.editor.layer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;

import cool.blaster.R;
import cool.blaster.api.data.Music;
import cool.blaster.app.AccountManager;
import cool.blaster.app.CreateCardController;
import cool.blaster.app.Layer;
import cool.blaster.ui.MainActivity;
import cool.blaster.ui.camera.CreateCardFragment;
import cool.blaster.ui.editor.HashtagsViewModel;
import cool.blaster.ui.editor.widget.ColorView;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.ui.widget.GradientHelper;
import cool.blaster.ui.widget.IconTextView;
import cool.blaster.ui.widget.IconView;
import cool.blaster.ui.widget.LinearLayout;
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog;
import cool.blaster.ui.widget.bottom_sheet.HashtagBottomSheet;
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet;
import cool.blaster.ui.widget.bottom_sheet.MusicVolumeBottomSheet;
import cool.blaster.ui.widget.bottom_sheet.SheetItem;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lint's ViewConstructor check flags views without the standard constructors; this view is only
 * created through its own four-argument constructor.
 */
@SuppressLint("ViewConstructor")
public class DefaultLayer extends Layer implements MusicListBottomSheet.Callback {

    /**
     * Height of the top bar and size of each bottom icon cell; ICON_SIZE is used for the smaller
     * close, stickers and save buttons in the top bar.
     */
    private final static int SIZE = dp(64);
    private final static int ICON_SIZE = dp(48);

    /**
     * Receives every action and is also queried during construction, so its isPhotoPreview and
     * isVideoPrepared answers at that moment decide which views are built and which start dimmed.
     */
    private final Callback callback;
    private final IconView saveIconView;
    private final IconView doneIconView;
    private final LinearLayout musicContainer;
    private final TextView musicTitleView;
    private final TextView hashtagView;
    private final IconTextView hashtagBtnView;
    private final IconTextView soundIconView;
    /**
     * Sits at the start of the music row and is toggled together with the note icon by
     * showMusicDownloading and hideMusicDownloading.
     */
    private final ProgressBar musicDownloadingProgress;
    @Nullable
    private MusicListBottomSheet musicBottomSheet;
    /**
     * Key into CreateCardController's video tab state and the switch between layouts: TAB_PHOTO
     * builds the bio-length hint and photo upload, any other tab builds the music button and video
     * upload.
     */
    private final int openedFromTab;
    /**
     * Current gradient index for photo previews; colors come from index gradientId + 1, and the
     * gradient click handler in initEditIcons advances it and wraps it to 0.
     */
    private int gradientId;
    /**
     * Built on first use by showMusicDownloadingPopup and kept for reuse.
     */
    private PopupWindow musicDownloadingPopup;
    private HashtagBottomSheet hashtagBottomSheet;
    private BottomSheetDialog musicSettingsBottomSheet;
    private MusicVolumeBottomSheet musicVolumeBottomSheet;

    /**
     * Created lazily and reused. On dismiss it reads the music back from the tab state instead of
     * trusting the last setMusic call. Downloaded music is applied and playback resumes. Otherwise
     * the title is refreshed, which shows the downloading indicator, or the default label
     * when nothing is chosen, and playback resumes.
     */
    private MusicListBottomSheet getMusicBottomSheet() {
        if (musicBottomSheet == null) {
            musicBottomSheet = new MusicListBottomSheet(getContext(), this, openedFromTab);
            musicBottomSheet.setOnDismissListener((dialog) -> {
                Music music = CreateCardController.INSTANCE.getVideoTabState(openedFromTab).getMusic();
                if (music != null && music.isDownloaded()) {
                    callback.updateMusic(music, true);
                    callback.onPlayPlayer();
                } else {
                    updateMusicTitle(music);
                    callback.onPlayPlayer();
                }
            });
            // Paired with the dismiss listener above, so playback stays paused while the track
            // list is open.
            musicBottomSheet.setOnShowListener((dialog) -> {
                callback.onPausePlayer();
            });
        }
        return musicBottomSheet;
    }

    /**
     * Lazily creates the hashtag sheet with the callback's view model, pausing playback while it
     * shows and resuming on dismiss. Until this has run, the hashtag list observer has no adapter
     * to push items into.
     */
    public HashtagBottomSheet getHashtagBottomSheet() {
        if (hashtagBottomSheet == null) {
            hashtagBottomSheet = new HashtagBottomSheet(getContext(), callback.getHashtagViewModel());
            hashtagBottomSheet.setOnDismissListener((dialog) -> {
                callback.onPlayPlayer();
            });
            hashtagBottomSheet.setOnShowListener((dialog) -> {
                callback.onPausePlayer();
            });
        }
        return hashtagBottomSheet;
    }

    /**
     * False until the track list sheet has been created at least once, because the field stays
     * null before that.
     */
    public boolean isMusicBottomSheetVisible() {
        return musicBottomSheet != null && musicBottomSheet.isShowing();
    }

    /**
     * Built once with three actions; its title is filled in on each show by showMusicBottomSheet.
     */
    private BottomSheetDialog getMusicSettingsBottomSheet() {
        if (musicSettingsBottomSheet == null) {
            musicSettingsBottomSheet = BottomSheetDialog.Companion.createList(
                    getContext(),
                    null,
                    null,
                    new ArrayList<SheetItem>() {
                        {
                            add(new SheetItem(R.string.music_options_vol, R.drawable.ic_settings_sound, false, false, false, R.color.title));
                            add(new SheetItem(R.string.music_options_change, R.drawable.ic_actions_edit_profile, false, false, false, R.color.title));
                            add(new SheetItem(R.string.music_none, R.drawable.ic_camera_nomusic, false, false, false, R.color.red4));
                        }
                    },
                    (dialog, which, longClick) -> {
                        // dialog,which,long click
                        dialog.dismiss();

                        // The handler receives the tapped item's string resource as which, so each
                        // case matches one SheetItem label and any other value does nothing.
                        switch (which) {
                            case R.string.music_options_change:
                                // The video duration comes in milliseconds and is passed in
                                // seconds, e.g. 15000 becomes 15.0f.
                                getMusicBottomSheet().show(openedFromTab, callback.getVideoDuration() / 1000f);
                                break;
                            case R.string.music_none:
                                // Clears the track and asks for playback, then calls toggleSound
                                // again; the music button already called it once when it opened
                                // this sheet.
                                callback.updateMusic(null, true);
                                callback.toggleSound();
                                break;
                            case R.string.music_options_vol:
                                getMusicVolumeBottomSheet().show(openedFromTab);
                                break;
                        }
                    },
                    null
            );
        }

        return musicSettingsBottomSheet;
    }

    /**
     * The volume sheet is given the whole Callback, not this layer.
     */
    private MusicVolumeBottomSheet getMusicVolumeBottomSheet() {
        if (musicVolumeBottomSheet == null) {
            musicVolumeBottomSheet = new MusicVolumeBottomSheet(getContext(), callback);
        }

        return musicVolumeBottomSheet;
    }

    /**
     * Branches on the tab's current track: with one, the settings sheet titled with its name; with
     * none, straight to the track list with the video duration in seconds.
     */
    private void showMusicBottomSheet() {
        Music music = CreateCardController.INSTANCE.getVideoTabState(openedFromTab).getMusic();
        if (music != null) {
            BottomSheetDialog musicSettingsSheet = getMusicSettingsBottomSheet();
            musicSettingsSheet.getTitleView().setVisibility(View.VISIBLE);
            musicSettingsSheet.getTitleView().setText(music.getTitle());
            musicSettingsSheet.show();
        } else {
            getMusicBottomSheet().show(openedFromTab, callback.getVideoDuration() / 1000f);

        }
    }

    /**
     * Shows a tooltip over the music title, building it once. A call while it is already visible
     * returns before showAtLocation, so it is not shown a second time.
     */
    private void showMusicDownloadingPopup() {
        if (musicDownloadingPopup == null) {
            musicDownloadingPopup = new PopupWindow(getContext()) {
                {
                    AppCompatTextView textView = new AppCompatTextView(DefaultLayer.this.getContext()) {
                        {
                            // TextView has no setAnimationStyle, so this call inside the anonymous
                            // TextView resolves to the enclosing PopupWindow and sets the popup's
                            // animation.
                            setAnimationStyle(R.style.VideoDurationPopupAnimations);
                            setText(R.string.music_tooltip_downloading);
                            setTextColor(ExKt.getColor(R.color.white));
                            ViewExtensionsKt.fontRobotoRegular(this);
                            setTextSize(16f);
                            ViewExtensionsKt.setLineSpacing(this, 4f);

                            Drawable bgDrawable = ExKt.getDrawableAsNew(R.drawable.ic_music_duration_tooltip);
                            // Alpha 179 of 255 makes the tooltip background roughly 70% opaque.
                            bgDrawable.setAlpha(179);
                            setBackground(bgDrawable);

                            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    };
                    setContentView(textView);
                    // A transparent background replaces the popup's default frame so only the
                    // tooltip drawable is visible.
                    setBackgroundDrawable(new ColorDrawable(ExKt.getColor(R.color.transparent)));
                }
            };
        } else if (musicDownloadingPopup.isShowing()) {
            return;
        }

        // Placed horizontally centered at the top of the window and pushed down by dp(48) plus the
        // status bar height; musicTitleView only supplies the window to attach to.
        musicDownloadingPopup.showAtLocation(musicTitleView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, dp(48) + ExKt.getStatusBarHeight());
    }

    /**
     * Swaps the note icon for the spinner and raises the tooltip; hideMusicDownloading undoes each
     * of these steps.
     */
    public void showMusicDownloading() {
        musicDownloadingProgress.setVisibility(View.VISIBLE);

        musicTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        showMusicDownloadingPopup();
    }

    public void hideMusicDownloading() {
        musicDownloadingProgress.setVisibility(View.GONE);
        musicTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_camera_music, 0, 0, 0);
        // The popup may not exist yet if no download was ever shown.
        if (musicDownloadingPopup != null && musicDownloadingPopup.isShowing()) {
            musicDownloadingPopup.dismiss();
        }
    }
    public DefaultLayer(FrameLayout root,int openedFromTab,
                        int gradientId,
                        Callback callback) {
        super(root);

        this.openedFromTab = openedFromTab;
        this.callback = callback;
        this.gradientId = gradientId;

        musicTitleView = new TextView(getContext());
        // The spinner is built with the AppWhitePrimary theme wrapped around the context rather
        // than the plain context.
        musicDownloadingProgress = new ProgressBar(new ContextThemeWrapper(getContext(), R.style.AppWhitePrimary));
        doneIconView = new IconView(getContext());
        saveIconView = new IconView(getContext());
        soundIconView = new IconTextView(getContext());
        musicContainer = new LinearLayout(getContext());
        hashtagBtnView = new IconTextView(getContext());
        hashtagView = new TextView(getContext());

        // Photo previews get no hashtags: hashtagView keeps default styling and no click listener,
        // and neither observer is registered.
        boolean hashtagsEnabled = !callback.isPhotoPreview();
        if (hashtagsEnabled) {
            hashtagView.setTextSize(13f);
            hashtagView.setMaxLines(1);
            hashtagView.setLines(1);
            hashtagView.setTextColor(ExKt.getColor(R.color.white));
            hashtagView.setBackgroundResource(R.drawable.hashtag_edit_bg_drawable);
            hashtagView.setOnClickListener(v -> {
                callback.hideEditStickerPopup();
                getHashtagBottomSheet().show();
            });
            // Hidden until the view model publishes a selected hashtag.
            ViewExtensionsKt.gone(hashtagView);
            ViewExtensionsKt.fontRobotoMedium(hashtagView);
            ViewExtensionsKt.setShadow(hashtagView);
        }

        initTopControls();
        initBottomControls();

        if (hashtagsEnabled) {
            // A non-empty list reveals the hashtag button; an empty list leaves it as it is, so
            // once shown it stays shown. The adapter is refreshed only if the sheet already
            // exists.
            callback.getHashtagViewModel().getHashtags().observe(callback.getLifecycleOwner(), (hashtags) -> {
                if (!hashtags.isEmpty()) {
                    ViewExtensionsKt.show(hashtagBtnView);
                    if (hashtagBottomSheet != null) {
                        hashtagBottomSheet.getAdapter().setItems(hashtags);
                    }
                }
            });
            // The selected hashtag drives the label: null hides it, otherwise its parsed title is
            // shown.
            callback.getHashtagViewModel().liveHashtag().observe(callback.getLifecycleOwner(), (hashtag) -> {
                if (hashtag != null) {
                    ViewExtensionsKt.show(hashtagView);
                    hashtagView.setText(hashtag.getParsedTitle());
                } else {
                    ViewExtensionsKt.gone(hashtagView);
                }
            });
        }
    }

    /**
     * Builds the top bar: close at the start, a weighted middle cell taking all free width, and
     * save at the end, plus a hidden stickers button for photo previews.
     */
    private void initTopControls() {
        LinearLayout controlsLayout = new LinearLayout(getContext());
        controlsLayout.setBackgroundResource(R.drawable.tabs_gradient_black);

        controlsLayout.horizontal();

        IconView closeView = new IconView(getContext());
        // Hides any sticker edit popup first, then hands closing to the activity's back handling.
        closeView.setOnClickListener(v -> {
            callback.hideEditStickerPopup();
            MainActivity activity = ExKt.activity(getContext());
            // Throws if the context has no MainActivity.
            Objects.requireNonNull(activity);
            activity.onBackPressed();
        });
        closeView.setImageResource(R.drawable.ic_camera_close);
        controlsLayout.addView(closeView, new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE, dp(4), dp(4), 0, 0));

        // tab 3 is the photo bio editor
        if (openedFromTab != CreateCardFragment.TAB_PHOTO) {
            // Video tabs: the container is the music button, hidden for photo previews and dimmed
            // to 0.3 until the video is prepared; videoPrepared restores it.
            musicContainer.setOrientation(LinearLayout.HORIZONTAL);
            musicContainer.setBackgroundResource(R.drawable.idea_btn_bg);
            musicContainer.setPadding(dp(13), dp(13), dp(13), dp(13));
            musicContainer.setClipToPadding(false);
            musicContainer.setVisibility(callback.isPhotoPreview() ? View.GONE : View.VISIBLE);

            if (!callback.isVideoPrepared()) {
                musicContainer.setAlpha(0.3f);
            }

            musicDownloadingProgress.setVisibility(View.GONE);

            // The spinner is added before the title so it sits at the start of the row.
            musicContainer.addView(musicDownloadingProgress, new LinearLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER_VERTICAL, dp(13), 0, 0, 0));

            musicTitleView.setTextColor(Color.WHITE);
            musicTitleView.setTextSize(13);
            musicTitleView.setEllipsize(TextUtils.TruncateAt.END);
            musicTitleView.setCompoundDrawablePadding(dp(9));
            musicTitleView.setAllCaps(true);
            musicTitleView.setSingleLine();
            musicTitleView.setMaxLines(1);
            musicTitleView.setLines(1);
            musicTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_camera_music, 0, 0, 0);
            musicTitleView.setPadding(dp(10), dp(7), dp(15), dp(7));
            ViewExtensionsKt.fontRobotoMedium(musicTitleView);
            musicContainer.addView(musicTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            controlsLayout.addView(new FrameLayout(getContext()) {
                {
                    addView(musicContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, dp(24), 0, dp(24), 0));
                    // The tap target is the whole weighted cell, not only the pill. Before the
                    // video is prepared a tap only hides the sticker popup.
                    setOnClickListener((v) -> {
                        callback.hideEditStickerPopup();
                        if (callback.isVideoPrepared()) {
                            showMusicBottomSheet();
                            callback.toggleSound();
                        }
                    });
                }
            }, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        } else {
            // Photo-bio tab: the same container becomes the bio-length hint, shown only if the
            // text already exceeds the limit; onBioTextChanged then rewrites its text and
            // visibility. No click listener is attached here.
            musicContainer.setOrientation(LinearLayout.HORIZONTAL);
            musicContainer.setBackgroundResource(R.drawable.bg_idea_btn_bio);
            musicContainer.setPadding(dp(13), dp(13), dp(13), dp(13));
            musicContainer.setClipToPadding(false);
            musicContainer.setVisibility(callback.isMaxBioTextLengthExceeded() ? View.VISIBLE : View.GONE);

            musicDownloadingProgress.setVisibility(View.GONE);

            musicContainer.addView(musicDownloadingProgress, new LinearLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER_VERTICAL, dp(13), 0, 0, 0));

            musicTitleView.setTextColor(Color.WHITE);
            musicTitleView.setTextSize(13);
            musicTitleView.setEllipsize(TextUtils.TruncateAt.END);
            musicTitleView.setAllCaps(true);
            musicTitleView.setSingleLine();
            musicTitleView.setMaxLines(1);
            musicTitleView.setLines(1);
            musicTitleView.setPadding(dp(10), dp(7), dp(10), dp(10));
            musicTitleView.setText(R.string.photobio_text_max);
            ViewExtensionsKt.fontRobotoMedium(musicTitleView);
            musicContainer.addView(musicTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            controlsLayout.addView(new FrameLayout(getContext()) {
                {
                    addView(musicContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, dp(24), 0, dp(24), 0));
                }
            }, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        // Photo previews add a hidden stickers button and a save that starts at full opacity;
        // video saves start dimmed until prepared. Both saves use the locking click helper.
        if (callback.isPhotoPreview()) {
            IconView stickersIconView = new IconView(getContext());
            stickersIconView.setImageResource(R.drawable.ic_camera_emoji);
            stickersIconView.setVisibility(View.GONE);
            stickersIconView.setOnClickListener((v) -> {
                callback.hideEditStickerPopup();
                callback.emojiKeyboard();
            });
            controlsLayout.addView(stickersIconView, new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE, 0, dp(4), dp(4), 0));

            ViewExtensionsKt.setOnClickListenerWithLock(saveIconView, v -> {
                callback.renderPhotoBioAndSaveToFiles();
            });
            saveIconView.setImageResource(R.drawable.ic_camera_download);
            saveIconView.setAlpha(1f);

            controlsLayout.addView(saveIconView, new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE, 0, dp(4), dp(4), 0));
        } else {
            ViewExtensionsKt.setOnClickListenerWithLock(saveIconView, v -> {
                callback.hideEditStickerPopup();
                callback.renderVideoAndSaveToFiles();
            });
            saveIconView.setImageResource(R.drawable.ic_camera_download);

            if (!callback.isVideoPrepared()) {
                saveIconView.setAlpha(0.3f);
            }

            controlsLayout.addView(saveIconView, new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE, 0, dp(4), dp(4), 0));
        }

        // Pinned to the top at SIZE height, over whatever the layer draws beneath.
        addView(controlsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SIZE, Gravity.TOP));
    }

    /**
     * A null track restores the default label and clears the download indicator; a track not yet
     * downloaded shows it; a downloaded track only sets the title and leaves the indicator as it
     * is.
     */
    public void updateMusicTitle(Music music) {
        if (music == null) {
            musicTitleView.setText(getString(R.string.music_btn).toUpperCase());
            hideMusicDownloading();
        } else {
            musicTitleView.setText(music.getTitle().toUpperCase());

            if (!music.isDownloaded()) {
                showMusicDownloading();
            }
        }
    }

    /**
     * Only a null or downloaded track goes to updateMusic; a track still downloading just resumes
     * playback, and the list sheet's dismiss listener later reads the tab state to refresh the
     * title.
     */
    @Override
    public void setMusic(Music music) {
        Log.d("EditorFragment", "Default layer setMusic: " + (music != null ? music.getName() : null));
        if (music == null) {
            callback.updateMusic(null, true);
        } else if (music.isDownloaded()) {
            callback.updateMusic(music, true);
        } else {
            callback.onPlayPlayer();
        }
    }

    /**
     * Checks run in order, so 140 or more shows the maximum message before the 135 check could
     * produce a zero or negative count. Examples: 150 shows the maximum, 3 shows the minimum, 137
     * shows 140 - 137 = 3 left, 135 shows 5 left, while 0 and 4 to 134 hide the hint.
     */
    public void onBioTextChanged(String currentText) {
        int length = currentText.length();
        if (length >= 140) {
            musicTitleView.setText(R.string.photobio_text_max);
            musicContainer.setVisibility(View.VISIBLE);
        } else if (length < 4 && length > 0) {
            musicTitleView.setText(R.string.photobio_symbols_min);
            musicContainer.setVisibility(View.VISIBLE);
        } else if (length >= 135) {
            musicTitleView.setText(getContext().getString(R.string.photobio_symbols_left_universal, (140 - length)));
            musicContainer.setVisibility(View.VISIBLE);
        } else {
            musicContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text hides the hint in onBioTextChanged, so a save attempt with no text shows the
     * minimum-length message through this method.
     */
    public void onTryToSaveBioWithEmptyText() {
        musicTitleView.setText(R.string.photobio_symbols_min);
        musicContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a column of hashtag label, user's full name and a preview status line, and gives it
     * the remaining width of descLayout with weight 1.
     */
    private void initPreviewName(LinearLayout descLayout) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.vertical();

        layout.addView(hashtagView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(10), 0, 0));

        TextView nameView = new TextView(getContext());
        nameView.setTextSize(25);
        nameView.setTextColor(Color.WHITE);
        // The name is read from AccountManager once, when the view is built.
        nameView.setText(AccountManager.INSTANCE.getUser().getFullNameFormated());
        ViewExtensionsKt.fontGoogleSansMedium(nameView);
        ViewExtensionsKt.oneLine(nameView);
        ViewExtensionsKt.setShadow(nameView);

        layout.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(7), 0, 0));

        TextView statusView = new TextView(getContext());
        statusView.setTextSize(16);
        statusView.setTextColor(Color.WHITE);

        // Photo previews and video edits show different status strings under the name.
        if (callback.isPhotoPreview()) {
            statusView.setText(getString(R.string.preview));
        } else {
            statusView.setText(getString(R.string.preview_editing));
        }

        ViewExtensionsKt.fontRobotoRegular(statusView);
        ViewExtensionsKt.oneLine(statusView);
        ViewExtensionsKt.setShadow(statusView);

        layout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(1), 0, 0));

        descLayout.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void initDescViews(LinearLayout controlsLayout) {
        LinearLayout descLayout = new LinearLayout(getContext());
        descLayout.horizontal();

        initPreviewName(descLayout);

        controlsLayout.addView(descLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Stacks the description row above the icon row in a padded vertical layout pinned to the
     * bottom; the order of the two init calls sets their top-to-bottom order.
     */
    private void initBottomControls() {

        LinearLayout controlsLayout = new LinearLayout(getContext());
        controlsLayout.setPadding(dp(20), dp(15), dp(20), dp(15));
        controlsLayout.setBackgroundResource(R.drawable.black_gradient);

        controlsLayout.vertical();

        initDescViews(controlsLayout);

        initEditIcons(controlsLayout);

        addView(controlsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Builds the bottom icon row. Video previews get sound, text, a hashtag button hidden until
     * hashtags arrive, and a hidden sticker button; photo previews get a gradient picker instead
     * when colors exist. A weighted spacer then pushes done to the end.
     */
    private void initEditIcons(LinearLayout controlsLayout) {

        LinearLayout layout = new LinearLayout(getContext());
        layout.horizontal();


        // Before the video is prepared a tap only hides the sticker popup; afterwards it opens the
        // volume sheet and toggles sound.
        soundIconView.setOnClickListener((v) -> {
            callback.hideEditStickerPopup();
            if (callback.isVideoPrepared()) {
                getMusicVolumeBottomSheet().show(openedFromTab);
                callback.toggleSound();
            }
        });

        if (!callback.isVideoPrepared()) {
            soundIconView.setAlpha(0.3f);
        }

        soundIconView.setData(R.drawable.ic_camera_editor_sound, R.string.preview_vol);

        if (!callback.isPhotoPreview()) {
            layout.addView(soundIconView, new LinearLayout.LayoutParams(SIZE, SIZE));
        }

        // Created for every preview but wired and attached only for videos.
        IconTextView textIconView = new IconTextView(getContext());
        if (!callback.isPhotoPreview()) {
            textIconView.setOnClickListener((v) -> {
                callback.hideEditStickerPopup();
                callback.addText();
            });
            textIconView.setData(R.drawable.ic_camera_editor_text, R.string.preview_text);
            layout.addView(textIconView, new LinearLayout.LayoutParams(SIZE, SIZE));
        }


        if (!callback.isPhotoPreview()) {
            hashtagBtnView.setData(R.drawable.ic_camera_editor_hashtag, R.string.preview_hashtag);
            hashtagBtnView.setVisibility(View.GONE);
            hashtagBtnView.setOnClickListener((v) -> {
                callback.hideEditStickerPopup();
                getHashtagBottomSheet().show();
            });
            layout.addView(hashtagBtnView, new LinearLayout.LayoutParams(SIZE, SIZE));
        }

        // Created and wired for every preview, but starts hidden and is attached only for videos.
        IconTextView stickerIconView = new IconTextView(getContext());
        stickerIconView.setVisibility(View.GONE);
        stickerIconView.setOnClickListener((v) -> {
            callback.hideEditStickerPopup();
            callback.addSticker();
        });
        stickerIconView.setData(R.drawable.ic_camera_editor_sticker, R.string.preview_emoji);
        if (!callback.isPhotoPreview()) {
            layout.addView(stickerIconView, new LinearLayout.LayoutParams(SIZE, SIZE));
        }

        if (callback.isPhotoPreview()) {

            // Colors are looked up at gradientId + 1; a null or empty result leaves the picker out
            // of the row.
            int[] colors = GradientHelper.INSTANCE.getGradientColors(gradientId + 1);
            if (colors != null && colors.length > 0) {
                LinearLayout colorLayout = new LinearLayout(getContext());
                colorLayout.vertical();
                ColorView gradientView = new ColorView(getContext());
                gradientView.toggleSelected(true);
                gradientView.setOnClickListener((v) -> {
                    // Advances and wraps: gradientId 4 becomes 5 and looks up 6; if that is null
                    // it resets to 0 and looks up 1. The view and callback change only when a
                    // lookup returns colors.
                    gradientId++;
                    int[] colors1 = GradientHelper.INSTANCE.getGradientColors(gradientId + 1);
                    if (colors1 == null) {
                        gradientId = 0;
                        colors1 = GradientHelper.INSTANCE.getGradientColors(gradientId + 1);
                    }
                    if (colors1 != null) {
                        gradientView.setGradient(colors1, 0);
                        callback.setGradientId(gradientId);
                    }
                });
                gradientView.setGradient(colors, 0);
                colorLayout.addView(gradientView, new LinearLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER_HORIZONTAL));

                TextView colorTextView = new TextView(getContext());
                colorTextView.setGravity(Gravity.CENTER);
                colorTextView.setTextSize(13);
                colorTextView.setTextColor(Color.WHITE);
                ViewExtensionsKt.oneLine(colorTextView);
                ViewExtensionsKt.fontRobotoRegular(colorTextView);
                ViewExtensionsKt.setShadow(colorTextView);
                colorTextView.setText("Цвет");
                colorLayout.addView(colorTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

                layout.addView(colorLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            }
        }

        // The weight 1 spacer absorbs the remaining width; returning false from
        // hasOverlappingRendering lets the framework skip offscreen buffering if alpha is applied
        // to it.
        layout.addView(new View(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        doneIconView.setImageResource(R.drawable.ic_camera_done);

        if (!callback.isVideoPrepared()) {
            doneIconView.setAlpha(0.3f);
        }

        // Uses the locking click helper; the photo-bio tab renders and uploads the bio, other tabs
        // the video, each logging its own event, with the tab name added for videos.
        ViewExtensionsKt.setOnClickListenerWithLock(doneIconView, v -> {
            callback.hideEditStickerPopup();
            if (openedFromTab == CreateCardFragment.TAB_PHOTO) {
                callback.renderPhotoBioAndUpload();
                ExKt.logEvent("upload_photo_continue", null, null);
            } else {
                callback.renderVideoAndUpload();
                ExKt.logEvent("upload_video_continue", "type", CreateCardController.INSTANCE.getVideoTabNameById(openedFromTab));
            }
        });
        layout.addView(doneIconView, new LinearLayout.LayoutParams(SIZE, SIZE));

        // The top margin separates the icon row from the name and status above it.
        controlsLayout.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SIZE) {{
            topMargin = dp(33);
        }});
    }

    /**
     * Restores full opacity on the four controls dimmed at construction. The music and sound tap
     * handlers check isVideoPrepared themselves, so this changes only their appearance.
     */
    public void videoPrepared() {
        doneIconView.setAlpha(1f);
        saveIconView.setAlpha(1f);
        musicContainer.setAlpha(1f);
        soundIconView.setAlpha(1f);
    }

    /**
     * Converts milliseconds to seconds for the track list sheet, e.g. 30500 becomes 30.5f,
     * creating the sheet if it does not exist yet.
     */
    public void onVideoDuration(long duration) {
        getMusicBottomSheet().setMinMusicDuration(duration / 1000f);
    }

    /**
     * Host operations the layer forwards to. isPhotoPreview, isVideoPrepared and
     * isMaxBioTextLengthExceeded are read while views are built, and the hashtag view model and
     * lifecycle owner are used to observe hashtags.
     */
    public interface Callback {
        boolean isPhotoPreview();

        void renderVideoAndSaveToFiles();

        void toggleSound();

        void addText();

        void addSticker();

        void finish();

        void renderVideoAndUpload();

        boolean isVideoPrepared();

        /**
         * Called here only with play set to true; a null music clears the track.
         */
        void updateMusic(Music music, boolean play);

        /**
         * Divided by 1000f before every use, so the layer treats the value as milliseconds.
         */
        long getVideoDuration();
        void setGradientId(int gradientId);

        void hideEditStickerPopup();

        boolean isMaxBioTextLengthExceeded();

        void renderPhotoBioAndSaveToFiles();

        void renderPhotoBioAndUpload();

        void emojiKeyboard();

        HashtagsViewModel getHashtagViewModel();

        LifecycleOwner getLifecycleOwner();

        void onPlayPlayer();
        void onPausePlayer();

        void onVideoVolumeChanged(int volume);
        void onMusicVolumeChanged(int volume);
    }
}
