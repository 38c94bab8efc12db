/*
 * Backs a RecyclerView of folders, where each row shows the folder's name and how many files
 * Utilities.getFiles finds in it. A row also offers a popup delete, and a tap opens the folder's
 * contents. Tapping adds a VideosListFragment onto frame_layout, with the folder path as its
 * "path" argument and an entry on the back stack. Deleting removes the files and then the
 * directory, drops the row and toggles the host view's no_videos_label. folderList is mutable
 * state that removeAt keeps in step with the adapter's change notifications.
 */
package sj.videosplitter.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import sj.videosplitter.R
import sj.videosplitter.fragments.VideosListFragment
import sj.videosplitter.utils.Utilities

/**
 * view is the host screen's root, not a row; it is only used to find no_videos_label after a
 * delete.
 */
class FoldersListAdapter(
    var context: Context,
    var folderList: ArrayList<File>,
    var fragmentManager: FragmentManager,
    var view: View
) : RecyclerView.Adapter<FoldersListAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.folder_list_view, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return folderList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A failure while counting clears the count, so a recycled row shows no other folder's.
        try {
            holder.folderName.text = folderList[position].name
            val files = Utilities.getFiles(folderList[position].absolutePath)!!
            val totalVideos = files.size
            // The plural label is used only above one, so a count of 0 or 1 gets the singular
            // label, e.g. "0" followed by video_label.
            if (totalVideos > 1) {
                holder.totalVideos.text = "$totalVideos ${context.getString(R.string.videos_label)}"
            } else {
                holder.totalVideos.text = "$totalVideos ${context.getString(R.string.video_label)}"
            }
        } catch (e: Exception) {
            holder.totalVideos.text = ""
        }

        // Both listeners capture position at bind time; they stay correct only because removeAt
        // makes the rows after a removed index rebind.
        holder.moreOptions.setOnClickListener {

            val popupMenu = PopupMenu(context, holder.moreOptions)
            popupMenu.inflate(R.menu.list_menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.delete_item -> {

                        // deleting these videos
                        try {
                            val files = Utilities.getFiles(folderList[position].absolutePath)!!
                            val size = files.size
                            for (i in 0 until size) {
                                // From Android 10 the file is deleted directly. On older releases
                                // the MediaStore row whose DATA equals the path is removed first
                                // and a media scan of the path is broadcast. Failures there are
                                // ignored, so the file itself is still deleted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (files[i].exists()) {
                                        files[i].delete()
                                    }
                                } else {
                                    // deleting from database
                                    try {
                                        context.contentResolver.delete(
                                            MediaStore.Files.getContentUri("external"),
                                            MediaStore.MediaColumns.DATA + "=?",
                                            arrayOf(files[i].absolutePath)
                                        )
                                        context.sendBroadcast(
                                            Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                Uri.parse("file://" + files[i].absolutePath)
                                            )
                                        )
                                    } catch (e: Exception) {

                                    }
                                    // deleting the file
                                    if (files[i].exists()) {
                                        files[i].delete()
                                    }
                                }
                            }
                            // The folder is removed only after its files. Any exception skips the
                            // rest of this block, but the row below is still removed from the
                            // list.
                            Utilities.deleteDirectory(folderList[position].absolutePath)
                        } catch (e: Exception) {

                        }
                        removeAt(position)
                        // The empty-state label in the host view follows the list size: it stays
                        // hidden while folders remain and is shown once the last one is deleted.
                        if (folderList.size != 0) {
                            view.findViewById<TextView>(R.id.no_videos_label).visibility = View.GONE
                        } else {
                            view.findViewById<TextView>(R.id.no_videos_label).visibility =
                                View.VISIBLE
                        }
                    }
                }
                return@setOnMenuItemClickListener false
            }
            popupMenu.show()
        }

        holder.view.setOnClickListener {

            val videosListFragment = VideosListFragment()
            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("path", folderList[position].absolutePath)
                videosListFragment.arguments = bundle
                transaction.add(R.id.frame_layout, videosListFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

    }

    /**
     * notifyItemRemoved alone would leave later rows holding stale captured positions.
     * notifyItemRangeChanged from the removed index rebinds them, e.g. after removing index 2 of
     * 5, the rows now at 2 and 3 are rebound with their new indices.
     */
    private fun removeAt(position: Int) {
        folderList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, folderList.size)
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the layout each time.
     */
    inner class Holder(var view: View) : RecyclerView.ViewHolder(view) {
        var folderName = view.findViewById<TextView>(R.id.folder_name)
        var totalVideos = view.findViewById<TextView>(R.id.total_videos)
        var moreOptions = view.findViewById<ImageView>(R.id.more_options)
        var noVideosLabel = view.findViewById<TextView>(R.id.no_videos_label)
    }
}
