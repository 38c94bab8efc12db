/*
 * Drives VideoPlayerActivity under Robolectric with copies of one ffmpeg-made clip. The tests
 * check that it queues the given files, that its share, rate and premium rows start the expected
 * intents, and that it releases its player on destroy. Purchase state lives in shared singletons,
 * so each test clears the FileProvider roots first and resets the purchase flags afterwards.
 */
package sj.videosplitter

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.media3.exoplayer.ExoPlayer
import com.revenuecat.purchases.Purchases
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import sj.videosplitter.utils.Utilities

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetFileProviderRoots()

    @After
    fun unpaid() {
        Purchases.sharedInstance.purchasesGoThrough = false
        Purchases.sharedInstance.purchasedProductIds = emptySet()
        Utilities.JUST_PURCHASED_PREMIUM = false
    }

    private fun videos(count: Int): ArrayList<File> {
        val sample = makeVideo(File(app.cacheDir, "sample.mp4"))
        val dir = File(videoSplitterDir(), "clip_mp4_1")
        // For count 3 the copies are Split_Video000.mp4 to Split_Video002.mp4 in clip_mp4_1;
        // copyTo throws if a copy already exists.
        return ArrayList((0 until count).map { sample.copyTo(File(dir, "Split_Video00$it.mp4")) })
    }

    private fun play(intent: Intent, count: Int, position: Int): ActivityController<VideoPlayerActivity> {
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        val player = controller.get().videoView.player!!
        // Waits, up to idleUntil's timeout, until the playlist holds count items, and only then
        // checks the start index.
        idleUntil { player.mediaItemCount == count }
        assertEquals(position, player.currentMediaItemIndex)
        return controller
    }

    @Test
    fun playsTheFolderFromTheTappedVideoSharesRatesAndOffersPremium() {
        val files = videos(3)
        val intent = Intent(app, VideoPlayerActivity::class.java)
            .putExtra("files", files).putExtra("position", 1).putExtra("is_from_multi_split", false)
        val controller = play(intent, 3, 1)
        val player = controller.get()

        player.shareLayout.performClick()
        val share = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // Only the file at the tapped position, Split_Video001.mp4, is shared, as a one-item list
        // rather than the whole folder.
        assertEquals("Split_Video001.mp4", share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single().lastPathSegment)

        player.rateAppLayout.performClick()
        val rate = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // The rate intent carries the app's package name as its id query parameter.
        assertEquals("sj.videosplitter", rate.data!!.getQueryParameter("id"))

        // The premium row opens the offer; a purchase there hides the ads when the player resumes.
        Purchases.sharedInstance.purchasesGoThrough = true
        player.premiumLayout.performClick()
        val offerIntent = shadowOf(player).nextStartedActivity
        // Robolectric records started activities but does not launch them, so the offer screen is
        // built by hand from the recorded intent.
        val offer = Robolectric.buildActivity(GoPremiumActivity::class.java, offerIntent).setup().get()
        offer.findViewById<Button>(R.id.buy_premium_btn).performClick()
        assertTrue(offer.isFinishing)
        controller.pause().resume()
        assertEquals(View.GONE, player.adViewMainVideoPlayerActivity.visibility)

        controller.pause()
        player.onBackPressedDispatcher.onBackPressed()
        assertTrue(player.isFinishing)
        controller.stop().destroy()
        // Destroying the screen must release the ExoPlayer held by its video view.
        assertTrue((player.videoView.player as ExoPlayer).isReleased)
    }

    @Test
    fun playsAndSharesTheUriListOfAMultiSplit() {
        // The multi-split path takes file Uris instead of Files and no position extra, so playback
        // starts at index 0.
        val uris = ArrayList(videos(2).map { Uri.fromFile(it) })
        val intent = Intent(app, VideoPlayerActivity::class.java)
            .putExtra("is_from_multi_split", true).putExtra("uri_files", uris)
        val player = play(intent, 2, 0).get()

        player.shareLayout.performClick()
        // Again only the current item, here the first Uri, is shared.
        assertEquals(uris[0], shadowOf(player).nextStartedActivity.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single())
    }
}
