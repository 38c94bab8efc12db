/*
 * Exercises the screen of earlier splits under Robolectric, using real folders under
 * videoSplitterDir. It covers the folder list's order, counts and delete, a folder's grid opened
 * on top, the empty labels, tap and long-press selection, and the share, save and delete actions
 * on a selection. Each test builds folders by copying one generated sample clip under split-style
 * names, and sets folder modification times to fix the order. Rows are read only once the
 * RecyclerView shows every item. FakeMediaProvider records what SaveToDcimTask sends to the media
 * store.
 */
package sj.videosplitter

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.view.WindowManagerGlobal
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sj.videosplitter.fragments.FoldersListFragment
import sj.videosplitter.fragments.VideosListFragment
import sj.videosplitter.utils.CheckAdLoad

@RunWith(RobolectricTestRunner::class)
class SplitVideosTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sample: File

    @Before
    fun sampleVideo() {
        resetFileProviderRoots()
        // The static interstitial is cleared so an ad set by one test cannot catch taps in the
        // next.
        CheckAdLoad.mInterstitialAd = null
        sample = makeVideo(File(app.cacheDir, "sample.mp4"))
    }

    /**
     * The modification time is set after the copies, because adding files to a directory would
     * otherwise move it forward again.
     */
    private fun folder(name: String, videos: Int, modified: Long): File {
        val dir = File(videoSplitterDir(), name).apply { mkdirs() }
        // %03d pads the index to three digits, so index 1 gives Split_Video001.mp4 and names sort
        // in index order.
        repeat(videos) { sample.copyTo(File(dir, "Split_Video%03d.mp4".format(it))) }
        dir.setLastModified(modified)
        return dir
    }

    private fun openSplitVideos(path: String? = null): SplittedVideosActivity {
        val intent = Intent(app, SplittedVideosActivity::class.java)
        path?.let { intent.putExtra("path", it) }
        return Robolectric.buildActivity(SplittedVideosActivity::class.java, intent).setup().get()
    }

    private fun RecyclerView.rows(): List<View> {
        // Waits until there is one child view per adapter item, so this only works when every item
        // is laid out at once.
        idleUntil { adapter != null && childCount == adapter!!.itemCount }
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * A popup menu opens in its own window rather than in the activity's views, so every root
     * window is searched and the last one holding a ListView is taken.
     */
    private fun popupList(): ListView {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { findList(global.getRootView(it)) }.last()
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun folderListCountsNewestFirstAndDeletesAFolder() {
        val old = folder("old_mp4_1", 1, 1_000_000)
        val new = folder("new_mp4_2", 3, 2_000_000)
        val empty = folder("empty_mp4_3", 0, 3_000_000)
        val activity = openSplitVideos()
        val rows = activity.findViewById<RecyclerView>(R.id.folders_list).rows()

        // Newest first: new (2_000_000) comes before old (1_000_000), and empty, though newest, is
        // not listed.
        assertEquals(listOf("new_mp4_2", "old_mp4_1"), rows.map { it.findViewById<TextView>(R.id.folder_name).text.toString() })
        // One video uses the singular, so the labels read 3 videos and 1 video.
        assertEquals(listOf("3 videos", "1 video"), rows.map { it.findViewById<TextView>(R.id.total_videos).text.toString() })
        // Loading the list also deletes a folder that holds no videos.
        assertFalse(empty.exists())

        rows[0].findViewById<View>(R.id.more_options).performClick()
        idleUntil { true }
        val list = popupList()
        // Item 0 of a row's options menu deletes that folder: only the top row's folder goes, and
        // the adapter drops to one row.
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        idleUntil { true }
        assertFalse(new.exists())
        assertTrue(old.exists())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.folders_list).adapter!!.itemCount)
    }

    /**
     * last picks the newest VideosListFragment, because the folder fragment sits under it in the
     * same container.
     */
    private fun videosFragment(activity: SplittedVideosActivity): Fragment =
        activity.supportFragmentManager.fragments.last { it is VideosListFragment }

    private fun grid(activity: SplittedVideosActivity): List<View> =
        videosFragment(activity).requireView().findViewById<RecyclerView>(R.id.recycle1).rows()

    private fun fab(activity: SplittedVideosActivity, id: Int): FloatingActionButton =
        videosFragment(activity).requireView().findViewById(id)

    /**
     * fab_action_image stands for selection mode: VISIBLE while something is selected, INVISIBLE
     * once nothing is.
     */
    private fun menuVisibility(activity: SplittedVideosActivity) =
        videosFragment(activity).requireView().findViewById<View>(R.id.fab_action_image).visibility

    @Test
    fun openedWithAPathShowsItsVideosOverTheFolderList() {
        val dir = folder("clip_mp4_1", 2, 1_000_000)
        val activity = openSplitVideos(dir.path)
        assertEquals(2, grid(activity).size)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("folder_frag") is FoldersListFragment)

        // Back pops the VideosListFragment off the back stack, leaving the folder list with its
        // one row.
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.supportFragmentManager.fragments.none { it is VideosListFragment } }
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.folders_list).rows().size)
    }

    @Test
    fun emptyStorageAndEmptyFolderShowTheNoVideosLabel() {
        // One empty folder serves both checks: its grid has no files, and the folder list, which
        // removes empty folders, ends up with nothing to show.
        val emptyDir = File(videoSplitterDir(), "gone_mp4_1").apply { mkdirs() }
        val activity = openSplitVideos(emptyDir.path)
        val label = videosFragment(activity).requireView().findViewById<TextView>(R.id.no_videos_label)
        idleUntil { label.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_videos_label), label.text.toString())

        val folders = activity.supportFragmentManager.findFragmentByTag("folder_frag")!!.requireView()
        idleUntil { folders.findViewById<View>(R.id.no_videos_label).visibility == View.VISIBLE }
    }

    @Test
    fun gridIsSortedByNameTapPlaysAndLongPressSelects() {
        val dir = folder("clip_mp4_1", 3, 1_000_000)
        val activity = openSplitVideos(dir.path)
        val rows = grid(activity)
        assertEquals(listOf("Split_Video000.mp4", "Split_Video001.mp4", "Split_Video002.mp4"),
            rows.map { it.findViewById<TextView>(R.id.file_name).text.toString() })

        // An interstitial that fails to show opens nothing, and the next tap plays.
        CheckAdLoad.mInterstitialAd = object : InterstitialAd() {
            override var fullScreenContentCallback: FullScreenContentCallback? = null
            override fun show(activity: Activity) = fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError("not shown"))
        }
        rows[1].performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        rows[1].performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // The play intent carries the tapped index and the whole file list, so entry 1 of files is
        // the tapped Split_Video001.mp4.
        assertEquals(1, play.getIntExtra("position", -1))
        assertEquals("Split_Video001.mp4", (play.getSerializableExtra("files") as List<*>).map { (it as File).name }[1])

        // A long press enters selection mode; after that a plain tap toggles a tick instead of
        // playing, so no activity starts.
        rows[0].performLongClick()
        assertEquals(View.VISIBLE, menuVisibility(activity))
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.tick_image).visibility)
        rows[2].performClick()
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.tick_image).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Select-all toggles: the first press selects every item and relabels the button, and the
        // second clears the selection, which also ends selection mode.
        fab(activity, R.id.selectall_image).performClick()
        assertEquals(app.getString(R.string.all_selected_label), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.deselect_all_label), fab(activity, R.id.selectall_image).title)
        fab(activity, R.id.selectall_image).performClick()
        assertEquals(View.INVISIBLE, menuVisibility(activity))
        assertEquals(app.getString(R.string.select_all_label), fab(activity, R.id.selectall_image).title)
    }

    @Test
    fun shareSendsProviderUrisOfTheSelection() {
        val dir = folder("clip_mp4_1", 3, 1_000_000)
        val activity = openSplitVideos(dir.path)
        val rows = grid(activity)
        // Selection order is 2 then 0, and the shared Uris keep that order rather than grid order.
        rows[2].performLongClick()
        rows[0].performClick()
        fab(activity, R.id.share_image).performClick()

        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("Split_Video002.mp4", "Split_Video000.mp4"), uris.map { it.lastPathSegment })
        // Each Uri must use the app's file provider authority and read back the exact bytes of its
        // file.
        assertTrue(uris.all { it.authority == app.getString(R.string.file_provider_authority) })
        assertArrayEquals(File(dir, "Split_Video002.mp4").readBytes(), app.contentResolver.openInputStream(uris[0])!!.use { it.readBytes() })
        // Sharing also ends selection mode.
        assertEquals(View.INVISIBLE, menuVisibility(activity))
    }

    /** Stands in for Android's media provider, which Robolectric lacks. */
    class FakeMediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each insert is recorded and returns the collection Uri with the running count appended,
         * so openFile maps the first insert's Uri to media_1 in the cache dir.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted.add(ContentValues(values))
            return Uri.withAppendedPath(uri, "${inserted.size}")
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "media_${uri.lastPathSegment}")
            written.add(file)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Records whether this update published the row by setting IS_PENDING to 0.
            published.add(values!!.getAsInteger(MediaStore.Video.Media.IS_PENDING) == 0)
            return 1
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Kept in the companion, so every instance of the provider writes to the same three
             * lists.
             */
            val inserted = ArrayList<ContentValues>()
            val written = ArrayList<File>()
            val published = ArrayList<Boolean>()
        }
    }

    @Test
    fun saveCopiesTheSelectionIntoTheGallery() {
        // Registered under MediaStore.AUTHORITY so the resolver calls made by SaveToDcimTask reach
        // this provider.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val dir = folder("clip_mp4_1", 3, 1_000_000)
        val activity = openSplitVideos(dir.path)
        // Only item 1 is selected, so exactly one row is expected: Split_Video001.mp4 under
        // DCIM/Video Splitter, with its bytes copied.
        grid(activity)[1].performLongClick()
        fab(activity, R.id.save_to_downloads).performClick()

        val done = app.getString(R.string.saved_to_gallery_label)
        idleUntil { ShadowToast.getTextOfLatestToast() == done }
        val values = FakeMediaProvider.inserted.single()
        assertEquals("Split_Video001.mp4", values.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals("DCIM/Video Splitter", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertArrayEquals(File(dir, "Split_Video001.mp4").readBytes(), FakeMediaProvider.written.single().readBytes())
        // listOf(true) means exactly one update, and that update set IS_PENDING to 0.
        assertEquals(listOf(true), FakeMediaProvider.published)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheSelectionAndReloads() {
        val dir = folder("clip_mp4_1", 3, 1_000_000)
        val activity = openSplitVideos(dir.path)
        grid(activity)[0].performLongClick()

        // The first delete is declined with the negative button: the dialog closes and all three
        // files remain.
        fab(activity, R.id.delete_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(3, dir.listFiles()!!.size)

        // The second is confirmed: the first file goes, the grid reloads with two items, selection
        // mode ends, and the folder row's count changes to 2 videos.
        fab(activity, R.id.delete_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !File(dir, "Split_Video000.mp4").exists() && grid(activity).size == 2 }
        assertEquals(View.INVISIBLE, menuVisibility(activity))
        val folders = activity.supportFragmentManager.findFragmentByTag("folder_frag")!!.requireView()
        val folderRow = folders.findViewById<RecyclerView>(R.id.folders_list).rows().single()
        idleUntil { folderRow.findViewById<TextView>(R.id.total_videos).text.toString() == "2 videos" }
    }
}
