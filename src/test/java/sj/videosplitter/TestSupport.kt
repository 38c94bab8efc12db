package sj.videosplitter

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the main looper until the condition holds; background work needs real time to finish. */
fun idleUntil(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idleFor runs what falls due in 20 ms of looper time; the sleep gives background threads
        // real time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The condition is tested before the deadline, so a condition that first holds on the last
        // round still passes.
        if (condition()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A video of a generated test pattern, written by the real ffmpeg. */
fun makeVideo(file: File, seconds: Int = 1): File {
    file.parentFile!!.mkdirs()
    // Needs ffmpeg on the PATH, and -y overwrites the file; at 10 frames per second, 1 second
    // gives 10 frames of 160×120.
    val process = ProcessBuilder(
        "ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
        "-i", "testsrc=size=160x120:rate=10:duration=$seconds", "-pix_fmt", "yuv420p", file.path
    ).redirectErrorStream(true).start()
    assertTrue(process.waitFor() == 0)
    return file
}

/** Whether the real ffmpeg decodes the file from start to end without an error. */
fun ffmpegReads(file: File): Boolean =
    ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-f", "null", "-")
        .redirectErrorStream(true).start().waitFor() == 0

/** The active network gets only the given capabilities. */
fun setNetworkCapabilities(vararg capabilities: Int) {
    val cm = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkCapabilities = ShadowNetworkCapabilities.newInstance()
    // The Wi-Fi transport is always set; with no arguments the network has no capabilities, not
    // even internet.
    shadowOf(networkCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    capabilities.forEach { shadowOf(networkCapabilities).addCapability(it) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, networkCapabilities)
}

fun videoSplitterDir(): File =
    File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Video Splitter")

/**
 * FileProvider keeps its roots in a static cache, while Robolectric gives each test its own
 * external files folder: the cache is cleared before a test that shares files.
 */
fun resetFileProviderRoots() {
    // sCache is a private static field, so get takes null; if the field is absent,
    // getDeclaredField throws.
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}
