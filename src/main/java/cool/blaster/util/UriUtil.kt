/*
 * Resolves a content Uri to a path by reading one column from the first row of a ContentResolver
 * query, falling back to the Uri's own path or an empty string.
 */
package cool.blaster.util

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore

fun Uri.getImageRealPath(activity: Activity): String {
    return getRealPath(activity, MediaStore.Images.ImageColumns.DATA)
}

fun Uri.getVideoRealPath(activity: Activity): String {
    return getRealPath(activity, MediaStore.Video.VideoColumns.DATA)
}


fun Uri.getRealPath(activity: Activity, projectionColumn: String): String {
    val projection = arrayOf(projectionColumn)
    val cursor = activity.applicationContext.contentResolver
        .query(this, projection, null, null, null)

    if (cursor == null) return path.orEmpty()

    // The finally closes the cursor on every exit, including the empty-result return and a throw
    // from getColumnIndexOrThrow.
    try {
        if (!cursor.moveToFirst()) return path.orEmpty()
        val colIndex = cursor.getColumnIndexOrThrow(projectionColumn)

        val res =
            if (colIndex > -1) cursor.getString(colIndex).orEmpty()
            else path.orEmpty()

        return res
    } finally {
        cursor.close()
    }
}
