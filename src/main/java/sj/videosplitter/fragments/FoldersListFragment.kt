package sj.videosplitter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.io.File
import sj.videosplitter.R
import sj.videosplitter.asynctasks.LoadVideoFolders

/**
 * Shows the video folders as a list, filled off the main thread by LoadVideoFolders.
 */
class FoldersListFragment : Fragment() {

    lateinit var view1: View
    /**
     * Shared with every LoadVideoFolders run, so a refresh fills the same list the first load did.
     */
    lateinit var folderList2: ArrayList<File>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        view1 =
                LayoutInflater.from(context)
                        .inflate(R.layout.folders_list_fragment, container, false)
        // A fresh list on every view creation, so folders from a destroyed view are not carried
        // over.
        folderList2 = ArrayList()
        // When the fragment is detached from its activity or context, nothing is loaded and the
        // view stays empty.
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                context?.let { it1 ->
                    LoadVideoFolders(
                                    folderList2,
                                    view1,
                                    fragmentManager,
                                    it1
                            )
                            .execute()
                }
            }
        }
        return view1
    }

    /**
     * Must run only after onCreateView, since view1 and folderList2 are lateinit and are read
     * here.
     */
    fun refreshFragment() {
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                context?.let { it1 ->
                    LoadVideoFolders(
                                    folderList2,
                                    view1,
                                    fragmentManager,
                                    it1
                            )
                            .execute()
                }
            }
        }
    }
}
