/*
 * Builds a playlist for an ExoPlayer from a list of video files. doInBackground wraps each file as
 * a progressive media source and appends it, in list order, to the shared concatenating source;
 * onPostExecute then gives that source to the player, prepares it, seeks and starts playback.
 */
package sj.videosplitter.asynctasks

import android.app.Activity
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import java.io.File

import sj.videosplitter.customasynctask.CoroutinesAsyncTask

class LoadVideosForPlayer(
        var activity: Activity,
        var files: ArrayList<File>,
        var dataSourceFactory: DataSource.Factory,
        var concatenatingMediaSource: ConcatenatingMediaSource,
        var player: ExoPlayer
) : CoroutinesAsyncTask<Void?, Void?, Void?>("load_videos_for_player") {

    override fun doInBackground(vararg params: Void?): Void? {
        val size = files.size
        for (i in 0 until size) {
            val eachFile: File = files[i]
            val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(eachFile)))
            concatenatingMediaSource.addMediaSource(videoSource)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        player.addMediaSource(concatenatingMediaSource)
        player.prepare()
        // The intent's "position" extra is the playlist index to start from, 0 (the first file)
        // when absent; C.TIME_UNSET starts that item at its default position.
        player.seekTo(activity.intent.getIntExtra("position", 0), C.TIME_UNSET)
        player.playWhenReady = true
    }
}
