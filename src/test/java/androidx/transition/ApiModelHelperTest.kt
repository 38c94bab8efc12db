/*
 * Checks under Robolectric that each ApiModelHelper call gives the same result as using the
 * platform directly. The LocaleList keeps its order, the TriggerContentUri keeps its Uri and
 * flags, and the bitmap options and window params take the config and cutout mode assigned through
 * the helper.
 */
package androidx.transition

import android.app.job.JobInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.WindowManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {

    @Test
    fun wrappersReachThePlatform() {
        val locales = ApiModelHelper.newLocaleList(arrayOf(Locale.FRANCE, Locale.US))
        // Reading back by index proves the order is kept: FRANCE must stay at index 0 and US at
        // index 1.
        assertEquals(listOf(Locale.FRANCE, Locale.US), (0 until locales.size()).map { locales[it] })

        val uri = Uri.parse("content://media/external/video")
        val trigger = ApiModelHelper.newTriggerContentUri(uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)
        assertEquals(uri, trigger.uri)
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, trigger.flags)

        val options = BitmapFactory.Options()
        ApiModelHelper.setOutConfig(options, Bitmap.Config.RGB_565)
        assertEquals(Bitmap.Config.RGB_565, options.outConfig)

        val params = WindowManager.LayoutParams()
        ApiModelHelper.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }
}
