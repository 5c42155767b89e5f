/*
 * Describes one camera for the preview code: its id, whether it faces front, its supported output
 * sizes and its frame-rate ranges. It carries all of these across a Parcel as strings. Callers
 * pick a preview size through getSize, which hands the size list to Blaster.chooseOptimalSize, and
 * a frame rate through getFps.
 */
package cool.camera.camera;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import cool.camera.Blaster;

import java.util.ArrayList;

public class CameraInfo implements Parcelable {
    
    public final boolean isFront;
    public final String cameraId;
    public final ArrayList<Size> sizes;
    /**
     * Each frame-rate range is packed into a Size, with width holding the upper bound and height
     * the lower, as CameraProxyNew fills it; a 15-30 fps range is stored as 30x15.
     */
    public final ArrayList<Size> fps;
    
    public CameraInfo(int cameraId, boolean isFront, ArrayList<Size> sizes, ArrayList<Size> fps) {
        this.cameraId = String.valueOf(cameraId);
        this.isFront = isFront;
        this.sizes = sizes;
        this.fps = fps;
    }
    
    public CameraInfo(String cameraId, boolean isFront, ArrayList<Size> sizes, ArrayList<Size> fps) {
        this.cameraId = cameraId;
        this.isFront = isFront;
        this.sizes = sizes;
        this.fps = fps;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException when the id is not numeric, so this only works
     * for ids made by the int constructor or for numeric string ids.
     */
    public int getLegacyId() {
        return Integer.parseInt(this.cameraId);
    }
    
    /**
     * Takes the last range in the order the list was filled, or null when the list is empty.
     */
    public Size getFps() {
        return fps.size() > 0 ? fps.get(fps.size() - 1) : null;
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; any entry that Size.parseSize
     * rejects is dropped rather than failing the whole object.
     */
    private CameraInfo(Parcel p) {
        this.cameraId = p.readString();
        this.isFront = p.readByte() != 0;
        this.sizes = new ArrayList<>();
        this.fps = new ArrayList<>();

        final ArrayList<String> data = new ArrayList<>();
        p.readStringList(data);
        for (int i = 0; i < data.size(); i++) {
            try {
                this.sizes.add(Size.parseSize(data.get(i)));
            } catch (Throwable ignore) {}
        }
    
        data.clear();
        p.readStringList(data);
        for (int i = 0; i < data.size(); i++) {
            try {
                this.fps.add(Size.parseSize(data.get(i)));
            } catch (Throwable ignore) {}
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(this.cameraId);
        p.writeInt((byte) (this.isFront ? 1 : 0));
        
        ArrayList<String> data = new ArrayList<>();
        
        // Each Size is written in its toString form, such as 1920x1080, which Size.parseSize reads
        // back in the Parcel constructor.
        for (int j = 0; j < this.sizes.size(); j++) {
            data.add(String.valueOf(this.sizes.get(j)));
        }
        p.writeStringList(data);
        
        data.clear();
        for (int j = 0; j < this.fps.size(); j++) {
            data.add(String.valueOf(this.fps.get(j)));
        }
        p.writeStringList(data);
    }

    public Size getSize(Size preview, Size single) {
        return getSize(preview.getWidth(), preview.getHeight(), single);
    }
    
    public Size getSize(int width, int height, Size single) {
        return Blaster.chooseOptimalSize(this.sizes, width, height, single);
    }
    
    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel parcel) {
            return new CameraInfo(parcel);
        }
        
        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };
    
}
