/*
 * Shows folders in an inflated layout by handing the loading to a LoadVideoFolders task.
 * onCreateView inflates the view, creates a fresh empty list and starts the task with that list,
 * the view, the activity's fragment manager and the context. refreshFragment starts another task
 * with the same list and view instances.
 */
package sj.videosplitter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.io.File
import sj.videosplitter.R
import sj.videosplitter.asynctasks.LoadVideoFolders

class FoldersListFragment : Fragment() {

    lateinit var fragmentView: View
    lateinit var folderList: ArrayList<File>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToParent false because the fragment framework attaches the returned
        // view to container itself.
        fragmentView =
                LayoutInflater.from(context)
                        .inflate(R.layout.folders_list_fragment, container, false)
        folderList = ArrayList()
        // The task starts only if activity, its fragment manager and context are all non-null;
        // otherwise the layout is returned as inflated.
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                context?.let { ctx ->
                    LoadVideoFolders(
                                    folderList,
                                    fragmentView,
                                    fragmentManager,
                                    ctx
                            )
                            .execute()
                }
            }
        }
        return fragmentView
    }

    /**
     * Must run only after onCreateView, since fragmentView and folderList are lateinit and are read
     * here.
     */
    fun refreshFragment() {
        // When the fragment is detached, activity is null, so this call does nothing.
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                context?.let { ctx ->
                    LoadVideoFolders(
                                    folderList,
                                    fragmentView,
                                    fragmentManager,
                                    ctx
                            )
                            .execute()
                }
            }
        }
    }
}
