/*
 * Carries a file location between Android components as a Parcelable. Only the absolute path goes
 * into the parcel, and reading builds a new File from that path.
 */
package cool.camera;

import android.os.Parcel;
import android.os.Parcelable;

import cool.blaster.util.ExKt;

import java.io.File;

public class BlasterFile implements Parcelable {

   private final File outputFile;

   public BlasterFile(File outputFile) {
      this.outputFile = outputFile;
   }

   public BlasterFile(String outputFilePath) {
      this(new File(outputFilePath));
   }

   /**
    * Reads the single string that writeToParcel wrote, so the two must stay in step.
    */
   public BlasterFile(Parcel in) {
      this(in.readString());
   }

   public boolean isExist() {
      // The existence check is delegated to ExKt.existFix rather than File.exists.
      return ExKt.existFix(outputFile);
   }

   public void delete() {
      // Removes the file from disk right away.
      outputFile.delete();
   }

   public File getOutputFile() {
      return outputFile;
   }

   public String getOutputPath() {
      return getOutputFile().getAbsolutePath();
   }

   @Override
   public String toString() {
      return getOutputPath();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(outputFile.getAbsolutePath());
   }

   /**
    * Parcelable requires this CREATOR field to rebuild instances, and each one is rebuilt through
    * the Parcel constructor.
    */
   public static final Creator<BlasterFile> CREATOR = new Creator<BlasterFile>() {
      @Override
      public BlasterFile createFromParcel(Parcel in) {
         return new BlasterFile(in);
      }

      @Override
      public BlasterFile[] newArray(int size) {
         return new BlasterFile[size];
      }
   };

}
