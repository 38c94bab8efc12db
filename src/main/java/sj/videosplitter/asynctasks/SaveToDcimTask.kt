/*
 * Runs on CoroutinesAsyncTask, so the copy loop runs off the main thread and the toast runs back
 * on it. Each index in selected picks a file from files. A MediaStore video row is inserted for
 * that file, its bytes are streamed into the row, and the row is then published.
 */
package sj.videosplitter.asynctasks

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File
import sj.videosplitter.R
import sj.videosplitter.customasynctask.CoroutinesAsyncTask

/**
 * Copies the selected videos into the shared gallery, under DCIM/Video Splitter, on Android Q and
 * later, then tells the user.
 */
class SaveToDcimTask(
    var selected: List<Int>,
    var files: ArrayList<File>?,
    var context: Context
) : CoroutinesAsyncTask<Void, Void, Void>("save_to_dcim") {

    override fun doInBackground(vararg params: Void?): Void? {
        // RELATIVE_PATH and IS_PENDING exist only from Q, so on older versions nothing is copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val resolver = context.contentResolver
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        for (position in selected) {
            val file = files!![position]
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Video Splitter")
                // IS_PENDING set to 1 keeps the new row hidden from other apps while its bytes are
                // written; the update below sets it to 0 only after the streams are closed.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // A failed insert skips only that file, and the rest of the selection is still copied.
            val uri = resolver.insert(collection, values) ?: continue
            resolver.openOutputStream(uri)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        Toast.makeText(context, context.getString(R.string.saved_to_gallery_label), Toast.LENGTH_SHORT).show()
    }
}
