// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which no registry serves: a working replacement
// that hands each command to the machine's ffmpeg program with exactly the arguments given.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class ReturnCode(val value: Int) {
    val isValueSuccess: Boolean get() = value == 0
}

class FFmpegSession(val returnCode: ReturnCode)

/** time is the output written so far, in milliseconds. */
class Statistics(val time: Double)

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

object FFmpegKitConfig {
    @Volatile
    internal var statisticsCallback: StatisticsCallback? = null
    private var safCount = 0

    @JvmStatic
    fun enableStatisticsCallback(statisticsCallback: StatisticsCallback?) {
        this.statisticsCallback = statisticsCallback
    }

    /**
     * A file:// Uri is read where it lies; any other Uri is opened through the ContentResolver and
     * copied to the cache, since the ffmpeg process cannot open the app's descriptors.
     */
    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri): String {
        // Unlike FFmpegKit, which returns a saf: parameter naming an opened descriptor, this
        // returns a plain file path.
        if (uri.scheme == "file") return uri.path!!
        val copy = File(context.cacheDir, "saf_read_${++safCount}")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        }
        return copy.absolutePath
    }
}

object FFmpegKit {
    private val TIME = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")

    /** Runs ffmpeg to its end; statistics are parsed from its progress lines on stderr. */
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val process = try {
            ProcessBuilder(listOf("ffmpeg") + arguments)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: IOException) {
            return FFmpegSession(ReturnCode(-1))
        }
        process.outputStream.close()
        val line = StringBuilder()
        process.errorStream.bufferedReader().use { reader ->
            while (true) {
                val c = reader.read()
                if (c == -1 || c == '\r'.code || c == '\n'.code) {
                    TIME.find(line)?.let { m ->
                        val (h, min, s) = m.destructured
                        val millis = ((h.toLong() * 60 + min.toLong()) * 60 + s.toDouble()) * 1000
                        FFmpegKitConfig.statisticsCallback?.apply(Statistics(millis))
                    }
                    line.setLength(0)
                    if (c == -1) break
                } else {
                    line.append(c.toChar())
                }
            }
        }
        return FFmpegSession(ReturnCode(process.waitFor()))
    }
}
