/*
 * Static helpers for the camera flow: scaling a camera frame to cover a background, resizing
 * videos to 720 on background work, and pruning cached files. Both resize paths post
 * NotificationCenter.videoEngineResized with the processId. A Uri of the resized file is added
 * only on success, so listeners detect failure by the missing Uri.
 */
package cool.camera;

import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import cool.blaster.api.worker.VideoRenderWorker;
import cool.blaster.app.Application;
import cool.blaster.app.NotificationCenter;
import cool.blaster.util.ExKt;
import cool.video.VideoResizeProcess;

import java.io.File;

public class BlasterUtil {

    private static final String RESIZE_LOG = "ResizeVideoLog";

    /**
     * The video size is treated as rotated: its width is matched against the background height.
     * Example: a 1080x2400 background and a 1280x720 video give scale 1.875 and scaled size
     * 2400x1350, so the result is (1350/1080, 2400/2400) = (1.25, 1). Each axis is floored at 1.
     */
    public static SizeF getCameraScale(Size backgroundSize, Size videoSize) {
        float scale = Math.max(
                (float)backgroundSize.getHeight() / videoSize.getWidth(),
                (float)backgroundSize.getWidth() / videoSize.getHeight()
        );

        final float
                newWidth = videoSize.getWidth() * scale,
                newHeight = videoSize.getHeight() * scale;

        return new SizeF(
                Math.max(1f, newHeight / backgroundSize.getWidth()),
                Math.max(1f, newWidth / backgroundSize.getHeight())
        );
    }

    public static void resizeTo720VideoWithNotification(Uri inputVideoUri, String processId) {
        // Only file: Uris are handled. Any other scheme, or a null scheme, does nothing and posts
        // no notification.
        if (inputVideoUri.getScheme() != null && inputVideoUri.getScheme().equals("file")) {
            Log.d(RESIZE_LOG, "resizeTo720VideoWithNotification(inputVideoUri=" + inputVideoUri + ";processId=" + processId + ")");

            Blaster.runInBackground(() -> {
                // The input is first copied into the process's private folder as
                // original_video.mp4, and that copy is what gets resized.
                final File outputFile = new File(Blaster.getPrivateFolder(processId), "original_video.mp4");

                try {
                    if (Blaster.copyFile(inputVideoUri, outputFile)) {
                        resizeTo720VideoWithNotification(outputFile, processId);
                    } else {
                        // A failed copy posts the notification without a Uri, the same way an
                        // exception does below.
                        NotificationCenter.INSTANCE.postNotificationUI(
                                NotificationCenter.videoEngineResized,
                                processId
                        );
                    }
                } catch (Throwable e) {
                    Log.e(RESIZE_LOG, "resizeTo720VideoWithNotification", e);

                    NotificationCenter.INSTANCE.postNotificationUI(
                            NotificationCenter.videoEngineResized,
                            processId
                    );
                }
            });
        }
    }

    public static void resizeTo720VideoWithNotification(File inputFile, String processId) {
        // Starts the resize to 720. The callback gets either an output file or an error, and turns
        // the result into the notification.
        final VideoResizeProcess process = new VideoResizeProcess(
                inputFile, 720,
                (outputFile, error) -> {
                    if (outputFile != null) {
                        NotificationCenter.INSTANCE.postNotificationUI(
                                NotificationCenter.videoEngineResized,
                                processId,
                                Uri.fromFile(outputFile)
                        );
                    } else {
                        NotificationCenter.INSTANCE.postNotificationUI(
                                NotificationCenter.videoEngineResized,
                                processId
                        );
                    }
                    return null;
                },
                processId
        );

        process.start();
    }

    public static void clearCache() {
        // Runs on a background thread: clears the render worker's cache, then prunes the videos
        // and engine folders under the app file directory.
        Blaster.runInBackground(() -> {
            VideoRenderWorker.Companion.clearCache();

            clearFolder(new File(Application.Companion.getFileDir(), "videos"));
            clearFolder(new File(Application.Companion.getFileDir(), "engine"));
        });
    }

    // Deletes stale or near-empty entries, recursing into subfolders
    private static void clearFolder(File folder) {
        if (folder == null) {
            return;
        }

        try {
            final File[] files = folder.listFiles();

            // listFiles returns null when the path is not a directory or cannot be read, and then
            // there is nothing to prune.
            if (files == null) {
                return;
            }

            for (File child : files) {
                // An entry is removed when ExKt.ts() minus its lastModified is at least 1800, or
                // when its length is 10 or less. Directories are emptied first, because
                // File.delete fails on a non-empty directory; if delete still fails, deletion is
                // scheduled for exit.
                if (ExKt.ts() - child.lastModified() >= 1800 || 10 >= child.length()) {
                    if (child.isDirectory()) {
                        clearFolder(child);
                    }
                    if (!child.delete()) {
                        child.deleteOnExit();
                    }
                }
            }
        } catch (Throwable e) {
            // Any error is reported and stops the scan of this folder.
            ExKt.sendThrowable(e, 0);
        }
    }
}
