/*
 * Loads the video files under a folder path on a background task, sorts them, and shows them in a
 * two-column multi-select grid with select-all, share, save and delete buttons. onPreExecute shows
 * the progress bar, doInBackground fills files from the bundle's path, and onPostExecute builds
 * the VideosListAdapter and wires the floating buttons. The files list, selectedPositions and
 * isTapOnSelectAll are shared between the adapter's selection callbacks and the button handlers,
 * which use each selected position as an index into files. Deleting removes entries from files and
 * from the adapter together, then detaches and re-attaches the fragment.
 */
package sj.videosplitter.asynctasks

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.davidecirillo.multichoicerecyclerview.MultiChoiceAdapter
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

import java.io.File
import java.util.Collections

import sj.videosplitter.R
import sj.videosplitter.adapters.VideosListAdapter
import sj.videosplitter.customasynctask.CoroutinesAsyncTask
import sj.videosplitter.fragments.FoldersListFragment
import sj.videosplitter.utils.Utilities

/**
 * The task replaces the constructor's files in doInBackground, and replaces videosListAdapter in
 * onPostExecute when the list is not empty, so values passed in for those two are overwritten.
 */
class LoadVideos(var context: Context, var fragmentView: View, var files: ArrayList<File>?=null, var arguments: Bundle, var videosListAdapter: VideosListAdapter?=null, var fragmentManager: FragmentManager, var fragment: Fragment, var activity: FragmentActivity?): CoroutinesAsyncTask<Void,Void,Void>("load_videos")
{
    /**
     * Positions selected one tap at a time, kept in tap order; as a set, a position selected twice
     * is stored once. It is cleared on deselect-all and when the selected count drops to zero.
     */
    var selectedPositions=LinkedHashSet<Int>()
    /**
     * True after a select-all, so the action buttons take the adapter's selectedItemList instead
     * of selectedPositions; deselect-all and the select-all toggle reset it.
     */
    var isTapOnSelectAll=false
    override fun onPreExecute() {
        super.onPreExecute()
        fragmentView.findViewById<ProgressBar>(R.id.progress_bar).visibility=View.VISIBLE
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // The bundle must hold a "path" string; if the key is missing, the !! throws here.
        val path = arguments.getString("path")!!
        // Of the extensions passed, only MP4 and 3GP also appear in upper case.
        files = Utilities.getListFiles(File(path),".mp4",".3gp",".flv",".mkv",".avi",".mov",".MP4",".3GP")
        try
        {
            // Both flagged cases order files by last-modified time, newest first; otherwise files
            // are ordered by name. Any exception in this block leaves files in the order the
            // helper returned.
            if(arguments.getBoolean("is_crop_and_cut_bundle",false))
            {
                // Each time is read once into the map, so the comparator does not query the file
                // system on every comparison.
                val map = HashMap<File, Long>()
                for (file in files!!) {
                    map[file] = file.lastModified()
                }
                // The list is sorted ascending and then reversed: times 100, 300, 200 sort to 100,
                // 200, 300 and reverse to 300, 200, 100.
                Collections.sort(files!!) { o1, o2 ->
                    val aValue = map[o1]!!
                    val bValue = map[o2]!!
                    aValue.compareTo(bValue)
                }

                files!!.reverse()
            }
            else if (arguments.getBoolean("is_reversed_videos_bundle", false)) {
                val map = HashMap<File, Long>()

                for (file in files!!) {
                    map[file] = file.lastModified()
                }
                Collections.sort(files!!) { o1, o2 ->
                    val aValue = map[o1]!!
                    val bValue = map[o2]!!
                    aValue.compareTo(bValue)
                }

                files!!.reverse()
            }
            else
            {
                // String compareTo compares character codes, so a name starting with "Z" sorts
                // before one starting with "a".
                Collections.sort(files!!) { f1, f2 -> f1.name.compareTo(f2.name) }
            }
        }catch (e:Exception)
        {
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // With no files, the no-videos label is shown and no adapter is created.
        if (files?.isNotEmpty()!!) {
            fragmentView.findViewById<TextView>(R.id.no_videos_label).visibility=View.GONE
            videosListAdapter = VideosListAdapter(context, files!!,activity)
            videosListAdapter!!.setMultiChoiceSelectionListener(object :
                MultiChoiceAdapter.Listener {
                override fun OnItemSelected(
                    selectedPosition: Int,
                    itemSelectedCount: Int,
                    allItemCount: Int
                ) {
                    // Single selections are recorded here, so share, save and delete know which
                    // files to act on.
                    selectedPositions.add(selectedPosition)
                    fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.VISIBLE
                    // When every file has been picked one by one, the select-all button's title
                    // switches to the deselect label.
                    if(itemSelectedCount==files!!.size)
                    {
                        fragmentView.findViewById<FloatingActionButton>(R.id.selectall_image).title=context.getString(R.string.deselect_all_label)
                    }
                }

                override fun OnItemDeselected(
                    deselectedPosition: Int,
                    itemSelectedCount: Int,
                    allItemCount: Int
                ) {
                    if(itemSelectedCount<files!!.size)
                    {
                        fragmentView.findViewById<FloatingActionButton>(R.id.selectall_image).title=context.getString(R.string.select_all_label)
                    }
                    if(selectedPositions.contains(deselectedPosition))
                        selectedPositions.remove(deselectedPosition)
                    // With nothing selected, the action menu is hidden and collapsed, and
                    // selectedPositions is emptied as a safeguard.
                    if(itemSelectedCount==0)
                    {
                        selectedPositions.clear()
                        fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.INVISIBLE
                        fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).collapse()
                    }
                }

                override fun OnSelectAll(itemSelectedCount: Int, allItemCount: Int) {
                    if(itemSelectedCount==files!!.size)
                    {
                        fragmentView.findViewById<FloatingActionButton>(R.id.selectall_image).title=context.getString(R.string.deselect_all_label)
                    }
                    // This flag makes the action buttons read the adapter's list for this
                    // selection.
                    isTapOnSelectAll = true
                    Toast.makeText(context,context.getString(R.string.all_selected_label), Toast.LENGTH_SHORT).show()

                }

                override fun OnDeselectAll(itemSelectedCount: Int, allItemCount: Int) {
                    if(itemSelectedCount<files!!.size)
                    {
                        fragmentView.findViewById<FloatingActionButton>(R.id.selectall_image).title=context.getString(R.string.select_all_label)
                    }
                    isTapOnSelectAll = false
                    selectedPositions.clear()
                }
            })
            // Files are laid out in a grid two columns wide.
            fragmentView.findViewById<RecyclerView>(R.id.recycle1)
                .setLayoutManager(GridLayoutManager(context, 2))
            fragmentView.findViewById<RecyclerView>(R.id.recycle1)
                .adapter = videosListAdapter
        }
        else
        {
            fragmentView.findViewById<TextView>(R.id.no_videos_label).visibility=View.VISIBLE
            fragmentView.findViewById<TextView>(R.id.no_videos_label).text=context.getString(R.string.no_videos_label)
        }
        fragmentView.findViewById<ProgressBar>(R.id.progress_bar).visibility=View.INVISIBLE
        // The select-all button toggles: with 5 files and 5 selected, it deselects everything and
        // hides the menu; with 2 of 5 selected, it selects all.
        fragmentView.findViewById<FloatingActionButton>(R.id.selectall_image).setOnClickListener {
            val isAll = videosListAdapter?.selectedItemCount == files!!.size
            if (isAll) {
                isTapOnSelectAll = false
                videosListAdapter?.deselectAll()
                fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).collapse()
                fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.INVISIBLE
            } else {
                // Select-all only acts when at least one item is already selected; with none
                // selected, the tap does nothing.
                val isItemSelected = videosListAdapter?.selectedItemCount!! > 0
                if (isItemSelected) {
                    videosListAdapter?.selectAll()
                    isTapOnSelectAll = true
                }
            }

        }

        fragmentView.findViewById<FloatingActionButton>(R.id.share_image).setOnClickListener {

            // After a select-all, the adapter's list is used, because the select-all callback does
            // not fill selectedPositions.
            val selected: List<Int> = if (isTapOnSelectAll)
            {
                videosListAdapter?.selectedItemList!!
            } else
            {
                selectedPositions.toList()
            }

            val uris = ArrayList<Uri>()
            // Each position indexes files and is turned into a content URI through the
            // FileProvider authority held in resources.
            for (i in selected.indices) {
                uris.add(
                    FileProvider.getUriForFile(context,context.getString(R.string.file_provider_authority), files!![selected[i]])
                )
            }

            val share=Intent(Intent.ACTION_SEND_MULTIPLE)
            // The wildcard type lets any app that accepts multiple streams offer to receive them.
            share.type="*/*"
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris)
            // From Android 10 the intent is started directly; below that, it is wrapped in a
            // chooser with a title.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            {
                context.startActivity(share)
            }else
            {
                context.startActivity(Intent.createChooser(share, context.getString(R.string.share_with_label)))
            }
            // After sharing, the selection is cleared and the menu is hidden, so the next action
            // starts from nothing selected.
            videosListAdapter?.deselectAll()
            fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).collapse()
            fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.INVISIBLE
        }

        // The save button is shown only from Android 10; below that it is removed from the layout
        // with GONE.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
        {
            fragmentView.findViewById<FloatingActionButton>(R.id.save_to_downloads).visibility=View.VISIBLE
            fragmentView.findViewById<FloatingActionButton>(R.id.save_to_downloads).setOnClickListener {
                val selected = if (isTapOnSelectAll)
                {
                    videosListAdapter?.selectedItemList!!
                } else
                {
                    selectedPositions.toList()
                }
                // SaveToDcimTask receives the selected positions and the same files list, which it
                // indexes with them.
                SaveToDcimTask(selected,files, context).execute()
                videosListAdapter?.deselectAll()
                fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).collapse()
                fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.INVISIBLE
            }
        } else{
            fragmentView.findViewById<FloatingActionButton>(R.id.save_to_downloads).visibility=View.GONE
        }

        // Deleting asks for confirmation first; the dialog cannot be dismissed by tapping outside
        // it, and only the yes button deletes.
        fragmentView.findViewById<FloatingActionButton>(R.id.delete_image).setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.are_you_sure_you_want_to_delete_label))
                .setCancelable(false)
                .setPositiveButton(
                    context.getString(R.string.yes_label)
                ) { _, _ ->
                    val selected = if (isTapOnSelectAll)
                    {
                        videosListAdapter?.selectedItemList!!
                    } else
                    {
                        selectedPositions.toList()
                    }
                    // Positions are removed from files highest first, so every position still to
                    // come points at its original file within this loop.
                    for (position in selected.sortedDescending()) {
                        // The path is read again for the scan broadcast before removeAt runs,
                        // while files still holds this entry at this index.
                        files!![position].delete()
                        // Below Android 10, a media-scanner broadcast for the deleted path is sent
                        // so the media index can update; any failure to send is ignored.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            try {
                                context.sendBroadcast(
                                    Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(
                                            "file://" + files!![position].absolutePath
                                        )
                                    )
                                )
                            } catch (ignored: Exception) {
                            }
                        }
                        // files and the adapter are updated in step, so positions seen by the
                        // adapter keep matching indexes into files.
                        removeAt(position)
                    }
                    videosListAdapter?.deselectAll()
                    fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).collapse()
                    fragmentView.findViewById<FloatingActionsMenu>(R.id.fab_action_image).visibility = View.INVISIBLE
                    // The detach and the attach are committed in two separate transactions, so the
                    // fragment's view is torn down and then created again.
                    var transaction = fragmentManager.beginTransaction()
                    transaction.detach(fragment).commit()
                    transaction = fragmentManager.beginTransaction()
                    transaction.attach(fragment).commit()
                    try {

                        // The folder list fragment is refreshed if one is tagged "folder_frag"; a
                        // missing fragment or one of another type throws, and the exception is
                        // caught.
                        val f = fragmentManager.findFragmentByTag("folder_frag")
                        (f as FoldersListFragment).refreshFragment()
                    } catch (ignored: Exception) {
                    }

                }
                .setNegativeButton(
                    context.getString(R.string.no_label)
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * With 5 files, removing position 1 leaves 4 entries, notifies removal at 1 and then a changed
     * range from 1 with count 4, the remaining size.
     */
    private fun removeAt(position: Int) {
        files!!.removeAt(position)
        videosListAdapter?.notifyItemRemoved(position)
        videosListAdapter?.notifyItemRangeChanged(position, files!!.size)

    }
}
