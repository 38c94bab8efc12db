/*
 * Provides helpers for media files: getting names and file paths from content or file URIs,
 * listing, filtering and deleting files, and asking the media scanner to index saved files. It
 * also keeps process-wide flags and the last measured video length in companion fields that any
 * caller can read or change. getVideoLength and getProgress share videoLengthInSec, so a length
 * must be measured before progress lines are turned into percentages. getRealPathFromURI passes
 * its queries to getDataColumn, and refreshGallery walks the list that getFiles returns.
 */
package sj.videosplitter.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns

import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class Utilities {
    companion object {
        const val DIRECTORY_TO_SAVE_MEDIA_NOW: String = "/Video Splitter/"
        const val DIRECTORY_TO_SAVE_ROTATE_FLIP_MEDIA_NOW: String = "/Rotate Videos/"
        const val DIRECTORY_TO_SAVE_REVERSE_MEDIA_NOW: String = "/Reversed Videos/"
        const val TEMP_DIRECTORY_TO_SAVE_ROTATE_FLIP_MEDIA_NOW: String = "/RotateVideosTemp/"
        // variable set when user just purchased premium
        var JUST_PURCHASED_PREMIUM = false
        // variable set when user has selected video from gallery and to check the selected item is camefrom gallery
        var IS_REGISTER_FOR_ACTIVITY_RESULT = false
        // variable set when user just processed video and returned to first page
        var JUST_DONE_VIDEO_PROCESS = false
        // variable to skip app open ad
        var SHOW_APP_OPEN_AD = false

        /**
         * Returns the display name from the provider for content URIs, otherwise the last path
         * segment, so a path /storage/x/clip.mp4 yields clip.mp4. A null uri has no scheme and no
         * path, so the result is null.
         */
        fun getFileName(uri: Uri?, context: Context): String? {
            var result: String? = null
            if (uri?.scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                val cursor = context.contentResolver.query(uri!!, null, null, null, null)
                result = try {
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    } else null
                } finally {
                    cursor?.close()
                }
            }
            // Runs for non-content schemes and for content rows with no name; a path without a
            // slash is returned whole.
            if (result == null) {
                result = uri?.path
                val cut = result?.lastIndexOf('/')
                if (cut != null) {
                    if (cut != -1) {
                        result = result!!.substring(cut + 1)
                    }
                }
            }
            return result
        }

        /**
         * Sends one scan broadcast for each entry in the folder, and only below Android Q; on
         * later versions the loop sends nothing. A missing folder makes getFiles return null, and
         * the exception from files!! is caught and printed.
         */
        fun refreshGallery(path: String, context: Context) {
            val file = File(path)
            try {
                val files = Utilities.getFiles(file.path)
                val count = files!!.size
                for (i in 0 until count) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val fl = files[i]
                        val uri = Uri.parse("file://" + fl.absolutePath)
                        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Creates the folder and any parents when they are missing, but only builds the File
         * object for the name; the file itself is not created here.
         */
        fun getConvertedFile(folder: String, fileName: String): File {
            val mediaStorageDir = File(folder)
            // Create a storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
            return File(mediaStorageDir.path + File.separator + fileName)
        }

        /**
         * Holds the last length measured by getVideoLength, in whole seconds; getProgress divides
         * by it, so it must be set first.
         */
        var videoLengthInSec: Long? = null

        /**
         * Reads the duration in milliseconds and truncates it to seconds, so 95400 ms gives 95;
         * the player is released before returning.
         */
        fun getVideoLength(context: Context, uri: String): Long {
            val mp = MediaPlayer.create(context, Uri.parse(uri))
            videoLengthInSec =
                TimeUnit.MILLISECONDS.toSeconds(mp.duration.toLong())
            mp.release()
            return videoLengthInSec!!
        }

        /**
         * Turns a progress line into a percentage of videoLengthInSec. Only lines containing speed
         * are parsed; any other line gives 0.
         */
        fun getProgress(message: String): Long {
            var seconds: Long =0
            // The character class stops at the dot, so time=00:01:30.50 captures 00:01:30, which
            // gives 0 + 60 + 30 = 90 seconds; for a 180 second video the result is 9000 / 180 =
            // 50.
            val pattern: Pattern = Pattern.compile("time=([\\d\\w:]+)")
            if (message.contains("speed")) {
                val m = pattern.matcher(message)
                m.find()
                val timeStr = m.group(1)
                var timearr = timeStr.toString().split(":").toTypedArray()
                val hour = TimeUnit.HOURS.toSeconds(timearr[0].toLong())
                val min = TimeUnit.MINUTES.toSeconds(timearr[1].toLong())
                val sec = timearr[2].toLong()
                seconds = hour + min + sec
                // A length under one second truncates to 0, so seconds times 100 is returned
                // without dividing.
                return if(videoLengthInSec!! < 1){
                    (seconds * 100)
                }else{
                    (seconds * 100) / videoLengthInSec!!
                }
            }
            return seconds
        }

        /**
         * A document URI carries a type and a row id in its last segment; for example,
         * video%3A1863 splits into video and 1863, and that row is looked up in the MediaStore
         * table for the type. Other content URIs are queried directly, file URIs return their
         * path, and any other scheme gives null.
         */
        fun getRealPathFromURI(context: Context, uri: Uri): String? {
            if (uri.toString().contains("media.documents")) {
                val wholeID = uri.toString().split("/")
                val id = wholeID[wholeID.size - 1].split("%3A").toTypedArray()
                var tableUri: Uri? = null
                val type =
                    id[0] // first item should be type #getRealPathFromURI_API19: The uri should be uri like content://com.android.providers.media.documents/document/image%3A1863. #
                if (type == "image") {
                    tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if (type == "video") {
                    tableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if (type == "audio") {
                    tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // For any unknown type tableUri stays null, and getDataColumn throws on uri!!.
                return getDataColumn(context, tableUri, "_id=?", arrayOf(id[1]))
            } else {
                if (ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)) {
                    return getDataColumn(context, uri, null, null)
                }
                // File
                if (ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) {
                    return uri.path!!
                }
            }
            return null
        }

        /**
         * Queries only the DATA column and returns the value from the first row, or null when the
         * cursor is null or empty; the cursor is closed in every case.
         */
        fun getDataColumn(
            context: Context,
            uri: Uri?,
            selection: String?,
            selectionArgs: Array<String>?
        ): String? {
            var cursor: Cursor? = null
            val column = MediaStore.MediaColumns.DATA
            val projection = arrayOf(
                column
            )
            try {
                cursor = context.contentResolver.query(
                    uri!!, projection, selection, selectionArgs,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val column_index = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(column_index)
                }
            } finally {
                cursor?.close()
            }
            return null
        }

        /**
         * Keeps files whose names end with one of the extensions, but only when exactly eight are
         * passed; any other count, or a folder that cannot be listed, yields an empty list.
         */
        fun getListFiles(parentDir: File, vararg extensions: String?): ArrayList<File> {
            val list = ArrayList<File>()
            val files = parentDir.listFiles()
            if (files != null) {
                for (file in files) {
                    if (extensions.size == 8) {
                        if (file.name.endsWith(extensions[0]!!) || file.name.endsWith(extensions[1]!!) || file.name.endsWith(
                                extensions[2]!!
                            ) || file.name.endsWith(extensions[3]!!) || file.name.endsWith(extensions[4]!!) || file.name.endsWith(
                                extensions[5]!!
                            ) || file.name.endsWith(extensions[6]!!) || file.name.endsWith(extensions[7]!!)
                        ) {
                            if (!list.contains(file)) {
                                list.add(file)
                            }
                        }
                    }
                }
            }
            return list
        }

        /**
         * A null regex accepts every name, and a given regex must match the whole name. Returns
         * null when the directory cannot be listed.
         */
        fun getFiles(
            dir: String,
            matchRegex: Regex?,
        ): List<File>? = File(dir).listFiles(object : FilenameFilter {
            override fun accept(directory: File?, fileName: String): Boolean {
                return matchRegex?.matches(fileName) ?: true
            }
        })?.toList()

        fun getFiles(dir: String): List<File>? {
            return getFiles(dir, null)
        }

        fun deleteDirectory(path: String): Boolean = deleteDirectoryImpl(path)

        /**
         * Deletes children depth first, then the folder itself; the result comes from that final
         * delete, which fails if any child remains. A path that exists but cannot be listed, such
         * as a plain file, returns true and is left in place.
         */
        private fun deleteDirectoryImpl(path: String): Boolean {
            var dir = File(path)

            if (dir.exists() == false) return false

            dir.listFiles()?.let {
                for (i in 0 until it.count()) {
                    if (it[i].isDirectory) {
                        deleteDirectoryImpl(it[i].absolutePath)
                    } else it[i].delete()
                }
            } ?: return true
            return dir.delete()
        }

        /**
         * Removes MediaStore rows whose DATA column equals the absolute path, and tries a second
         * time if the file still exists. Errors are ignored, and the result reports only whether
         * the file is gone afterwards.
         */
        fun delete(context: Context, file: File): Boolean {
            try {
                var selectionArgs: Array<String> = arrayOf(file.absolutePath)
                val resolver: ContentResolver = context.contentResolver
                val filesUri: Uri = MediaStore.Files.getContentUri("external")
                var selection: String = MediaStore.Files.FileColumns.DATA + "=?"
                resolver.delete(filesUri, selection, selectionArgs)
                if (file.exists()) {
                    resolver.delete(filesUri, selection, selectionArgs)
                }
            } catch (ignored: java.lang.Exception) {
            }
            return !file.exists()
        }
    }
}
