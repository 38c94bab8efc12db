package sj.videosplitter

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import sj.videosplitter.fragments.FoldersListFragment
import sj.videosplitter.fragments.VideosListFragment

/**
 * The folders of earlier splits. Opened with a "path", that folder's videos are shown on top, so
 * Back returns to the folder list.
 */
class SplittedVideosActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splitted_videos)
        // On recreation the fragment manager restores both fragments and the back stack itself.
        // Adding them again would stack duplicates.
        if (savedInstanceState != null) return

        // The tag lets the folder list be found again under the videos fragment. It is added off
        // the back stack, so Back never removes it.
        supportFragmentManager.beginTransaction()
            .add(R.id.frame_layout, FoldersListFragment(), "folder_frag")
            .commit()
        intent.getStringExtra("path")?.let { path ->
            val videosListFragment = VideosListFragment()
            videosListFragment.arguments = Bundle().apply { putString("path", path) }
            supportFragmentManager.beginTransaction()
                .add(R.id.frame_layout, videosListFragment)
                .addToBackStack(null)
                .commit()
        }
    }
}
