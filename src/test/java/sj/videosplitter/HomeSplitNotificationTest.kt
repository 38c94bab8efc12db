/*
 * Drives the home-to-split flow under Robolectric. A typed length and a picked document Uri must
 * start SplitterProcessActivity, which must split a generated five-second clip into pieces that
 * ffmpeg can read and then open the list of splits. Other tests cover a refused or cancelled pick,
 * sources that cannot be read or named, and a pushed message becoming a notification.
 * PickedVideoProvider serves the picked document, and its static video field must be set before
 * the provider is registered.
 */
package sj.videosplitter

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import sj.videosplitter.services.NotificationService

@RunWith(RobolectricTestRunner::class)
class HomeSplitNotificationTest {

    /** A document provider standing in for the system picker's: one video, with its name. */
    class PickedVideoProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row holding only the display name of video, whatever Uri or
         * projection was asked for.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(video.name)) }
        /**
         * Always opened read-only, whatever mode the caller passes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            lateinit var video: File
        }
    }

    /**
     * Types the length and taps select. If that launched the picker, the GET_CONTENT intent is
     * checked and the given result code and Uri are fed back as the picker's reply. A refused
     * length launches nothing, so picker is null and no result is sent.
     */
    private fun pickVideo(segmentTime: String, result: Int, uri: Uri?): Activity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<EditText>(R.id.segment_time_edit).setText(segmentTime)
        home.findViewById<Button>(R.id.select_video_btn).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        if (picker != null) {
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            assertEquals("video/*", picker.intent.type)
            // The picker launch is also recorded as a plain started activity; taking it off here
            // leaves the split start as the next started activity for the caller.
            assertEquals(picker.intent, shadowOf(home).nextStartedActivity)
            // A null uri sends a null data intent, which is how a cancelled pick arrives.
            shadowOf(home).receiveResult(picker.intent, result, uri?.let { Intent().setData(it) })
        }
        return home
    }

    @Test
    fun pickedVideoIsSplitIntoPiecesThatFfmpegReads() {
        val app = RuntimeEnvironment.getApplication()
        // Five seconds cut into 2-second pieces leaves more than one piece, which is why at least
        // two files are expected below.
        PickedVideoProvider.video = makeVideo(File(app.cacheDir, "picked/clip.mp4"), seconds = 5)
        Robolectric.setupContentProvider(PickedVideoProvider::class.java, "test.picker")
        val uri = Uri.parse("content://test.picker/document/1")

        val home = pickVideo("2", Activity.RESULT_OK, uri)
        val splitIntent = shadowOf(home).nextStartedActivity
        assertEquals(SplitterProcessActivity::class.java.name, splitIntent.component!!.className)
        // Reading "uri" rather than "video_uri" depends on the run's SDK being Q or later,
        // following MainActivity's key choice.
        assertEquals(uri.toString(), splitIntent.getStringExtra("uri"))
        assertEquals(2, splitIntent.getIntExtra("segment_time", 0))

        // MediaInfo(5000, 0) gives this data source a 5000 ms duration and no preparation delay in
        // the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(5000, 0))
        val splitter = Robolectric.buildActivity(SplitterProcessActivity::class.java, splitIntent).setup().get()
        val seeVideos = splitter.findViewById<View>(R.id.open_videos_btn_vid_split_proc_act)
        idleUntil { seeVideos.visibility == View.VISIBLE }
        // At success the bar must have moved but must not show 100, so only values 1 through 99
        // pass.
        assertTrue(splitter.numberProgressBar.progress in 1..99)
        assertEquals(app.getString(R.string.success_text), splitter.processingStatusTxt.text.toString())

        // single() fails unless the split produced exactly one output folder.
        val folder = videoSplitterDir().listFiles()!!.single()
        // The folder is expected to be named from the source file with its dot replaced, so
        // clip.mp4 gives a name starting with clip_mp4_.
        assertTrue(folder.name.startsWith("clip_mp4_"))
        val pieces = folder.listFiles()!!.sortedBy { it.name }
        assertTrue(pieces.size >= 2)
        assertEquals("Split_Video000.mp4", pieces[0].name)
        assertTrue(pieces.all { ffmpegReads(it) })

        seeVideos.performClick()
        val next = shadowOf(splitter).nextStartedActivity
        assertEquals(SplittedVideosActivity::class.java.name, next.component!!.className)
        assertEquals(folder.path, next.getStringExtra("path"))
    }

    @Test
    fun emptyLengthOrCancelledPickStartsNothing() {
        // An empty length is refused before the picker opens, so the RESULT_OK passed here is
        // never delivered.
        val refused = pickVideo("", Activity.RESULT_OK, Uri.parse("content://test.picker/document/1"))
        assertEquals(refused.getString(R.string.enter_segment_time_label), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(refused).nextStartedActivity)

        // Here a valid length opens the picker, but the cancelled reply carries no data and must
        // not start the split.
        val cancelled = pickVideo("3", Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(cancelled).nextStartedActivity)
    }

    @Test
    fun unreadableSourceEndsInSomethingWentWrong() {
        val app = RuntimeEnvironment.getApplication()
        // Plain text saved under an .mp4 name gives the splitter a source it cannot decode.
        val notVideo = File(app.cacheDir, "bad.mp4").apply { writeText("not a video") }
        val intent = Intent(app, SplitterProcessActivity::class.java)
            .putExtra("uri", Uri.fromFile(notVideo).toString())
            .putExtra("segment_time", 2)
        val splitter = Robolectric.buildActivity(SplitterProcessActivity::class.java, intent).setup().get()
        val message = app.getString(R.string.something_went_wrong_label)
        idleUntil { ShadowToast.getTextOfLatestToast() == message }
        // On failure the button that opens the pieces must stay hidden.
        assertEquals(View.GONE, splitter.findViewById<View>(R.id.open_videos_btn_vid_split_proc_act).visibility)
    }

    @Test
    fun sourceWithoutAFileNameEndsTheSplitWithAMessage() {
        val app = RuntimeEnvironment.getApplication()
        // "content:clip" is an opaque Uri with no provider behind it, so no file name can be
        // looked up for it.
        val intent = Intent(app, SplitterProcessActivity::class.java).putExtra("uri", "content:clip").putExtra("segment_time", 2)
        val splitter = Robolectric.buildActivity(SplitterProcessActivity::class.java, intent).setup().get()
        // The split must both hide the bar and finish the activity; showedToast then finds the
        // message even if a later toast replaced it.
        idleUntil(10_000) { splitter.numberProgressBar.visibility == View.GONE && splitter.isFinishing }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.something_went_wrong_label)))
    }

    @Test
    fun pushedMessageBecomesNotificationOnTheAppChannel() {
        Robolectric.buildActivity(StartApplicationActivity::class.java).setup()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("New pieces", "Your video is split")))

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The same channel id must appear both on the registered channel and on the posted
        // notification.
        assertNotNull(manager.getNotificationChannel("VideoSplitterNotifications"))
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("VideoSplitterNotifications", notification.channelId)
        assertEquals("New pieces", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your video is split", notification.extras.getString(Notification.EXTRA_TEXT))

        // A message without a notification payload posts nothing, so the count stays at one.
        service.onMessageReceived(RemoteMessage(null))
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
