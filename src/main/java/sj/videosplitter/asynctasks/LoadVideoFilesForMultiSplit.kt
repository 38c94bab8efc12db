/*
 * Builds an ExoPlayer playlist from a list of Uris. The background step wraps each Uri in a
 * progressive media source and appends it to the shared ConcatenatingMediaSource. The main-thread
 * step then hands that concatenation to the player, prepares it, seeks to the item named by the
 * launching intent's "position" extra and starts playback.
 */
package sj.videosplitter.asynctasks

import android.app.Activity
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import sj.videosplitter.customasynctask.CoroutinesAsyncTask

class LoadVideoFilesForMultiSplit(
    var activity: Activity, var files: ArrayList<Uri>
    , var dataSourceFactory: DataSource.Factory, var concatenatingMediaSource: ConcatenatingMediaSource,
    var player: ExoPlayer
) :
    CoroutinesAsyncTask<Void, Void, Void>("load_videos_for_player") {
    override fun doInBackground(vararg params: Void?): Void? {

        // Sources are appended in list order, so item i of the playlist is files[i], which is what
        // makes the "position" extra a valid playlist index.
        for (i in files.indices) {
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(files[i]))

            concatenatingMediaSource.addMediaSource(mediaSource)

        }

        return null
    }

    override fun onPostExecute(result: Void?) {

        player.addMediaSource(concatenatingMediaSource)
        player.prepare()
        // C.TIME_UNSET starts the chosen item at its default position; with a missing extra,
        // playback starts at item 0.
        player.seekTo(activity.intent.getIntExtra("position", 0), C.TIME_UNSET)
        player.playWhenReady = true

    }



}
