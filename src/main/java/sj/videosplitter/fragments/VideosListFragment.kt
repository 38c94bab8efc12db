/*
 * Inflates the video list layout and starts one LoadVideos task per onCreateView call. The task
 * gets the view, the fragment arguments, the parent fragment manager, this fragment, its activity,
 * and the files and adapter fields.
 */
package sj.videosplitter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.io.File
import java.util.ArrayList
import sj.videosplitter.R
import sj.videosplitter.adapters.VideosListAdapter
import sj.videosplitter.asynctasks.LoadVideos

class VideosListFragment : Fragment() {

    lateinit var fragmentView: View
    /**
     * Nothing here assigns files or videosListAdapter, so LoadVideos receives their current
     * values, which are null on a new fragment.
     */
    var files: ArrayList<File>? = null
    var videosListAdapter: VideosListAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        fragmentView =
                LayoutInflater.from(context)
                        .inflate(R.layout.videos_list_fragment, container, false)
        // With no context or no arguments, no task runs and the inflated layout is returned as is.
        context?.let { ctx ->
            arguments?.let { args ->
                LoadVideos(
                                context = ctx,
                                fragmentView = fragmentView,
                                files = files,
                                arguments = args,
                                videosListAdapter = videosListAdapter,
                                fragmentManager = parentFragmentManager,
                                fragment = this,
                                activity = activity
                        )
                        .execute()
            }
        }

        return fragmentView
    }
}
