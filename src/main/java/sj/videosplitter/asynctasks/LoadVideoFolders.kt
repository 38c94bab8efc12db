/*
 * Lists the app's saved-media subfolders that still contain files, newest first, and shows them
 * through FoldersListAdapter. onPreExecute shows a progress bar, doInBackground scans the folder
 * given by videoSplitterFolder, deletes empty subfolders, sorts the rest and posts the
 * RecyclerView setup to the UI thread, and onPostExecute hides the progress bar. Any failure in
 * the scan shows the no-videos label instead of a list.
 */
package sj.videosplitter.asynctasks

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.Collections

import sj.videosplitter.R
import sj.videosplitter.adapters.FoldersListAdapter
import sj.videosplitter.customasynctask.CoroutinesAsyncTask
import sj.videosplitter.utils.Utilities

class LoadVideoFolders(
    var folderList: ArrayList<File>,
    var view: View,
    var fragmentManager: FragmentManager,
    var context: Context
) : CoroutinesAsyncTask<Void?, Void?, Void?>("load_video_folders") {
    /**
     * Every direct entry of the media folder, kept after the scan.
     */
    var subFolders: List<File>? = null

    public override fun onPreExecute() {
        view.findViewById<ProgressBar>(R.id.progress_bar_for_load_folder).visibility = View.VISIBLE
    }

    public override fun doInBackground(vararg params: Void?): Void? {

        // A fresh list replaces whatever the constructor received, so the caller's list is not
        // filled.
        folderList = ArrayList()
        try {
            subFolders = Utilities.getFiles(videoSplitterFolder)
            for (i in subFolders!!.indices) {
                val files = Utilities.getFiles(subFolders!![i].absolutePath)
                // A null listing throws here and ends in the outer catch, which shows the
                // no-videos label.
                if (!files!!.isEmpty()) {
                    folderList.add(subFolders!![i])
                } else {
                    // Subfolders with no entries are removed from disk during the scan.
                    subFolders!![i].delete()
                }
            }
            // The label is shown on the main thread, like the adapter setup below.
            if (folderList.isEmpty()) {
                view.post { view.findViewById<TextView>(R.id.no_videos_label).visibility =
                    View.VISIBLE }
            }
            try {
                // Timestamps are read once per folder so every comparison in the sort uses the
                // same value for a folder.
                val map = HashMap<File, Long>()
                for (file in folderList) {
                    map[file] = file.lastModified()
                }
                // Newest folders first
                Collections.sort(folderList) { o1, o2 -> map[o1]!!.compareTo(map[o2]!!) }
                folderList.reverse()
            } catch (ignored: Exception) {
            }
            // context must be an Activity; otherwise the cast throws and the outer catch shows the
            // no-videos label.
            with(context as Activity) {
                this.runOnUiThread(java.lang.Runnable {

                    view.findViewById<RecyclerView>(R.id.folders_list).layoutManager =
                        LinearLayoutManager(
                            context

                        )
                    // The adapter receives this same folderList instance, already filtered and
                    // sorted.
                    view.findViewById<RecyclerView>(R.id.folders_list).adapter =
                        FoldersListAdapter(
                            context,
                            folderList,
                            this@LoadVideoFolders.fragmentManager,
                            view
                        )


                })
            }

        } catch (ignored: Exception) {
            // The label is posted to the view's thread because this block runs in the background.
            try {
                view.post { view.findViewById<TextView>(R.id.no_videos_label).visibility =
                    View.VISIBLE }
            } catch (ignored2: Exception) {
            }
        }





        return null
    }

    override fun onPostExecute(result: Void?) {
        // Runs after doInBackground, so the bar hides once the scan is done, whether or not the
        // scan succeeded.
        view.findViewById<ProgressBar>(R.id.progress_bar_for_load_folder).visibility = View.GONE
    }

    /**
     * From Android 10 (Q) the app-specific external files directory is used, and on older versions
     * the shared external storage root; in both cases Utilities.DIRECTORY_TO_SAVE_MEDIA_NOW is
     * appended as a string.
     */
    val videoSplitterFolder: String
        get() =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                context.getExternalFilesDir(null)
                    .toString() + Utilities.DIRECTORY_TO_SAVE_MEDIA_NOW
            } else {
                Environment.getExternalStorageDirectory().toString() + Utilities.DIRECTORY_TO_SAVE_MEDIA_NOW
            }
}
