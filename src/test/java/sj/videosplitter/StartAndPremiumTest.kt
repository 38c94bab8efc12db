/*
 * Checks where the start screen sends the user, depending on network state and on what the
 * Purchases instance reports as owned, and how the premium offer behaves on buy and close. Tests
 * set Purchases.sharedInstance through purchasedProductIds, activeSubscriptions and
 * purchasesGoThrough. The @After method returns these and both Utilities flags to an unpaid state,
 * because they are shared by every test in the process.
 */
package sj.videosplitter

import android.content.Intent
import android.net.NetworkCapabilities
import android.widget.Button
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sj.videosplitter.utils.Utilities

@RunWith(RobolectricTestRunner::class)
class StartAndPremiumTest {

    @After
    fun unpaid() {
        Purchases.sharedInstance.purchasedProductIds = emptySet()
        Purchases.sharedInstance.activeSubscriptions = emptySet()
        Purchases.sharedInstance.purchasesGoThrough = false
        Utilities.JUST_PURCHASED_PREMIUM = false
        Utilities.SHOW_APP_OPEN_AD = false
    }

    /**
     * The start screen finishes itself right after routing, so its next started intent is its
     * destination.
     */
    private fun launch(): Pair<StartApplicationActivity, Intent> {
        val start = Robolectric.buildActivity(StartApplicationActivity::class.java).setup().get()
        assertTrue(start.isFinishing)
        return start to shadowOf(start).nextStartedActivity
    }

    /**
     * Online here means the network reports both INTERNET and VALIDATED.
     */
    private fun online() = setNetworkCapabilities(
        NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED
    )

    @Test
    fun networkNotValidatedGoesToMainAndBackOnlyAsksToWait() {
        // INTERNET alone, without VALIDATED, goes straight to MainActivity with the app-open ad
        // left off.
        setNetworkCapabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val (start, next) = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertFalse(Utilities.SHOW_APP_OPEN_AD)

        // Back on the start screen only shows the wait toast.
        start.onBackPressedDispatcher.onBackPressed()
        assertEquals(start.getString(R.string.plaese_wait_label), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlineUnpaidUserIsOfferedPremium() {
        online()
        val (_, next) = launch()
        assertEquals(GoPremiumActivity::class.java.name, next.component!!.className)
        // The extra makes the offer open MainActivity when it is closed.
        assertTrue(next.getBooleanExtra("is_from_start_activity", false))
        assertTrue(Utilities.SHOW_APP_OPEN_AD)
    }

    @Test
    fun paidUserGoesToMain() {
        online()
        // An owned product or an active subscription each count as paid; the second launch clears
        // the products to test the subscription path on its own.
        Purchases.sharedInstance.purchasedProductIds = setOf("sj.vid_split_life_time_no_ad.v1")
        assertEquals(MainActivity::class.java.name, launch().second.component!!.className)

        Purchases.sharedInstance.purchasedProductIds = emptySet()
        Purchases.sharedInstance.activeSubscriptions = setOf("monthly")
        assertEquals(MainActivity::class.java.name, launch().second.component!!.className)
    }

    @Test
    fun buyingWhileUnpaidTellsTheUserAndChangesNothing() {
        online()
        // The offer is opened with the very intent the start screen produced, so it carries
        // is_from_start_activity.
        val offer = Robolectric.buildActivity(GoPremiumActivity::class.java, launch().second).setup().get()
        offer.findViewById<Button>(R.id.buy_premium_btn).performClick()
        // With purchasesGoThrough false the buy fails: a toast shows, no flag is set, and the
        // screen stays open.
        assertEquals(offer.getString(R.string.purchase_failed_label), ShadowToast.getTextOfLatestToast())
        assertFalse(Utilities.JUST_PURCHASED_PREMIUM)
        assertFalse(offer.isFinishing)
    }

    @Test
    fun purchaseThatGoesThroughClosesTheOfferBackToThePlayer() {
        Purchases.sharedInstance.purchasesGoThrough = true
        // A bare intent without the extra, as when opened from the player, so success only
        // finishes and starts nothing.
        val intent = Intent(RuntimeEnvironment.getApplication(), GoPremiumActivity::class.java)
        val offer = Robolectric.buildActivity(GoPremiumActivity::class.java, intent).setup().get()
        offer.findViewById<Button>(R.id.buy_premium_btn).performClick()
        assertTrue(Utilities.JUST_PURCHASED_PREMIUM)
        assertTrue(offer.isFinishing)
        assertNull(shadowOf(offer).nextStartedActivity)
    }

    @Test
    fun closingTheOfferFromTheStartScreenGoesToMain() {
        online()
        val offer = Robolectric.buildActivity(GoPremiumActivity::class.java, launch().second).setup().get()
        // Closing from the start screen starts MainActivity before finishing.
        offer.findViewById<Button>(R.id.close_premium_btn).performClick()
        assertTrue(offer.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(offer).nextStartedActivity.component!!.className)
    }
}
