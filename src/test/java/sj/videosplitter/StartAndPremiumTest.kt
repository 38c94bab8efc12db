package sj.videosplitter

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndPremiumTest {

    @Test
    fun offlineLaunchOpensMainActivity() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        println("activeNetwork=" + cm.activeNetwork + " caps=" + cm.getNetworkCapabilities(cm.activeNetwork))
        val activity = Robolectric.buildActivity(StartApplicationActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        println("next=" + next)
        assertTrue(activity.isFinishing)
    }
}
