/*
 * Static helpers shared by the camera code: main-thread and background scheduling, Parcelable
 * storage in SharedPreferences as Base64, paths for captured media, size selection and H.264
 * encoder color setup. init(Context) must run first, because context, preferences and uiHandler
 * stay null until then. The encoder lookup runs once when the class loads, and prepareVideoFormat
 * uses its result. Parcelables become bytes through toByteArray and come back through
 * fromByteArray, and the Base64 and preference methods build on those two.
 */
package cool.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Size;

import cool.blaster.app.Application;
import cool.blaster.util.ExKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Blaster {

    public final static int MAX_VIDEO_SIZE = 720;
    public static final String VIDEO_MIME_TYPE = "video/avc";

    private final static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Resolved once at class load. It is null when no encoder reports video/avc, and
     * prepareVideoFormat then falls back to surface input.
     */
    private static final MediaCodecInfo mediaCodecInfo = Blaster.getMediaCodecInfo();
    public static Context context;
    private static SharedPreferences preferences;
    private static Handler uiHandler;

    public static void scanFile(File fileName) {
        runInUI(() -> {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(fileName));
            context.sendBroadcast(intent);
        });
    }

    // Random UUID without dashes
    public static String getUniqueId() {
        return String.valueOf(UUID.randomUUID()).replaceAll("-", "");
    }

    public static File getPrivateFolder() {
        File result = new File(Application.Companion.getFileDir(), "videos");
        result.mkdirs();
        return result;
    }

    /**
     * A null or empty engine name falls back to the shared videos folder. Otherwise the result is
     * engine/<name>, and both levels are created if missing.
     */
    public static File getPrivateFolder(String engine) {
        if (TextUtils.isEmpty(engine)) return getPrivateFolder();

        File result = new File(Application.Companion.getFileDir(), "engine");
        result.mkdirs();

        result = new File(result, engine);
        result.mkdirs();
        return result;
    }

    /**
     * Deletes only the folder's direct entries, because File.delete cannot remove a non-empty
     * subfolder. The folder itself is only scheduled for removal when the VM exits.
     */
    public static void clearPrivateFolder() {
        File path = getPrivateFolder();
        File[] files = path.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        path.deleteOnExit();
    }

    public static File generateVideoPath() {
        try {
            File fileDir = getPublicFolder(true);
            Date currentDate = new Date();
            // Math.round(Math.random()) is 0 or 1, so the timestamp is pushed 1 or 2 ms ahead of
            // now, and the millisecond field of the name shows that shifted time.
            currentDate.setTime(System.currentTimeMillis() + Math.round(Math.random()) + 1);

            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(currentDate);
            return new File(fileDir, "VID_" + fileName + ".mp4");

        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
        return null;
    }

    public static File generateImagePath() {
        try {
            File fileDir = getPublicFolder(false);
            Date currentDate = new Date();
            currentDate.setTime(System.currentTimeMillis() + Math.round(Math.random()) + 1);

            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(currentDate);
            return new File(fileDir, "IMG_" + fileName + ".jpg");

        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
        return null;
    }

    public static File getPublicFolder(boolean isVideoFolder) {
        File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Blaster");
        fileDir.mkdirs();
        return fileDir;
    }

    public static void init(Context context) {
        Blaster.context = context;
        preferences = context.getSharedPreferences("BlasterCamera", Context.MODE_PRIVATE);
        uiHandler = new Handler(Blaster.context.getMainLooper());
    }

    /**
     * Posts to the main looper captured in init. Before init, uiHandler is null and the call
     * throws.
     */
    public static void runInUI(Runnable r) {
        uiHandler.post(r);
    }

    public static void runInUI(Runnable r, int delay) {
        uiHandler.postDelayed(r, delay);
    }

    public static void runInBackground(Runnable r) {
        Blaster.executor.submit(r);
    }

    /**
     * The sleep holds a pool thread for the whole delay. An interrupt only cuts the wait short,
     * and r still runs.
     */
    public static void runInBackground(Runnable r, int delay) {
        Blaster.executor.submit(() -> {
            try {
                Thread.sleep(delay);
            } catch (Throwable e) {
            }
            r.run();
        });
    }

    /**
     * Scales down only when the source is wider than the target. Landscape input, or any call with
     * isHorizontal, keeps the target width and derives the height: 1920x1080 to 720 gives ratio
     * 1.78 and 720x405. Portrait input keeps the target as height and scales the width: 1080x1920
     * to 720 gives 405x720. Fractions round up.
     */
    public static Size resize(Size size, int width, boolean isHorizontal) {
        if (width >= size.getWidth()) return size;

        float ratio = (float) size.getWidth() / size.getHeight();
        float w = width, h = width;
        if (isHorizontal || ratio > 1) {
            h = w / ratio;
        } else if (ratio != 0) {
            w = ratio * w;
        }

        return new Size((int) Math.ceil(w), (int) Math.ceil(h));
    }

    /**
     * Returns the first encoder in the regular codec list that lists video/avc, matched
     * case-insensitively. The inner break only leaves the type loop, so the outer check is what
     * ends the scan.
     */
    private static MediaCodecInfo getMediaCodecInfo() {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();

        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < codecInfos.length; i++) {
            if (codecInfos[i].isEncoder()) {
                String[] mimeTypes = codecInfos[i].getSupportedTypes();
                for (String type : mimeTypes) {
                    if (type.equalsIgnoreCase(VIDEO_MIME_TYPE)) {
                        codecInfo = codecInfos[i];
                        break;
                    }
                }
                if (codecInfo != null) {
                    break;
                }
            }
        }

        return codecInfo;
    }

    /**
     * Sets KEY_COLOR_FORMAT on the given format and returns that same object. The first YUV420
     * planar or semi-planar entry, in the codec's own order, wins. With no encoder, or no such
     * entry, surface input is used instead.
     */
    public static MediaFormat prepareVideoFormat(MediaFormat mediaFormat) {
        if (Blaster.mediaCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities capabilities = Blaster.mediaCodecInfo.getCapabilitiesForType(Blaster.VIDEO_MIME_TYPE);

            // Find a color profile that the codec supports
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, capabilities.colorFormats[i]);
                    return mediaFormat;
                }
            }
        }

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return mediaFormat;
    }

    /**
     * Follows getBaseContext through nested wrappers until an Activity appears. A plain Context at
     * the bottom of the chain yields null.
     */
    public static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    public static String toBase64(Parcelable ability) {
        byte[] params = Blaster.toByteArray(ability);
        return Base64.encodeToString(params, Base64.DEFAULT);
    }

    public static byte[] toByteArray(Parcelable ability) {
        Parcel par = Parcel.obtain();
        ability.writeToParcel(par, 0);

        byte[] data = par.marshall();
        par.recycle();

        return data;
    }

    /**
     * The returned Parcel is not recycled; that is left to the caller, unlike the creator
     * overloads.
     */
    public static Parcel fromBase64(String base64) {
        byte[] pref = Base64.decode(base64, Base64.DEFAULT);
        return Blaster.fromByteArray(pref);
    }

    /**
     * unmarshall leaves the read position at the end of the data, so the rewind lets a creator
     * read from the first field.
     */
    public static Parcel fromByteArray(byte[] bytes) {
        Parcel par = Parcel.obtain();
        par.unmarshall(bytes, 0, bytes.length);
        par.setDataPosition(0);
        return par;
    }

    public static <T> T fromByteArray(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel par = fromByteArray(bytes);
        T result = creator.createFromParcel(par);
        par.recycle();
        return result;
    }

    /**
     * Null or empty input returns null before any decoding takes place.
     */
    public static <T> T fromBase64(String base64, Parcelable.Creator<T> creator) {
        if (TextUtils.isEmpty(base64)) return null;
        byte[] pref = Base64.decode(base64, Base64.DEFAULT);
        return Blaster.fromByteArray(pref, creator);
    }

    /**
     * Keeps sizes whose height equals width * ih / iw in integer math and that meet both minimums,
     * then returns the first kept size in list order, which may not be the smallest. At 16:9,
     * 1280x720 passes since 1280*9/16 = 720, while 1440x1080 computes 810 and is dropped. With no
     * match it returns the largest size by area; an empty list makes Collections.max throw.
     */
    public static Size chooseOptimalSize(List<Size> outputSizes, int width, int height, Size aspectRatio) {
        List<Size> list = new ArrayList<>();
        int iw = aspectRatio.getWidth(), ih = aspectRatio.getHeight();
        for (int i = 0; i < outputSizes.size(); i++) {
            Size size = outputSizes.get(i);
            int h = size.getWidth() * ih / iw;
            if (size.getHeight() == h && size.getWidth() >= width && size.getHeight() >= height) {
                list.add(size);
            }
        }
        if (list.size() > 0) return list.get(0);
        return Collections.max(outputSizes, new CompareSizesByArea());
    }

    /**
     * Any failure while reading or decoding, such as a missing init or bytes the creator rejects,
     * is reported as null, exactly as for an absent key.
     */
    public static <T> T getParcelable(String key, Parcelable.Creator<T> creator) {
        try {
            String json = preferences.getString(key, null);
            if (TextUtils.isEmpty(json)) return null;

            return Blaster.fromBase64(json, creator);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void putParcelable(String key, Parcelable value) {
        String json = Blaster.toBase64(value);
        Blaster.preferences.edit().putString(key, json).apply();
    }

    /**
     * Copies 4 KB chunks until read returns 0 or -1, yielding the thread between chunks. The
     * output is overwritten and closed here, but the input stays open for the caller. The method
     * returns true or throws; it never returns false.
     */
    public static boolean copyFile(InputStream is, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) > 0) {
                Thread.yield();
                os.write(buffer, 0, length);
            }
        }

        return true;
    }

    /**
     * Sending a file Uri through the ContentResolver lets one path serve both local files and
     * content Uris.
     */
    public static boolean copyFile(File clip, File output) throws IOException {
        Uri photoUri = Uri.fromFile(clip);
        return copyFile(photoUri, output);
    }

    public static boolean copyFile(Uri photoUri, File output) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream is = resolver.openInputStream(photoUri)) {
            return copyFile(is, output);
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
