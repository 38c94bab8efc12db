/*
 * Shows video files in a multi-choice RecyclerView, each row with a Glide thumbnail, the file name
 * and a tick image that marks selection. Tapping a row opens VideoPlayerActivity with the whole
 * file list and the tapped index, but only for a fixed set of video extensions. If CheckAdLoad
 * holds a loaded interstitial, the tap first shows a non-cancelable loading dialog and the ad, and
 * the player opens only when the ad is dismissed. The shared CheckAdLoad.mInterstitialAd is
 * cleared once the ad shows or fails to show, so each loaded ad is used for one tap.
 */
package sj.videosplitter.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.davidecirillo.multichoicerecyclerview.MultiChoiceAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import java.io.File

import sj.videosplitter.R
import sj.videosplitter.VideoPlayerActivity
import sj.videosplitter.utils.CheckAdLoad

/**
 * activity must be non-null whenever an interstitial is loaded, because the ad path dereferences
 * it with !! both to inflate the dialog and to show the ad.
 */
class VideosListAdapter(
    var context: Context,
    var files: List<File>,
    var activity: FragmentActivity?
) : MultiChoiceAdapter<VideosListAdapter.Holder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.video_list_view, viewGroup, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The base class binds the row first; thumbnail and name are then set from the file at the
        // same position.
        super.onBindViewHolder(holder, position)
        // Glide is given the file path, so the row shows an image Glide decodes from the video
        // file itself.
        Glide.with(context).load(files[position].absolutePath).into(holder.thumbnail)
        holder.fileName.text = files[position].name
    }

    override fun setActive(view: View, state: Boolean) {
        val tick = view.findViewById<ImageView>(R.id.tick_image)
        // INVISIBLE rather than GONE keeps the tick's space, so selecting a row does not shift its
        // layout.
        if (state) tick.visibility = View.VISIBLE else tick.visibility = View.INVISIBLE
    }

    /**
     * The listener captures position when it is created, so it always refers to the same index in
     * files.
     */
    override fun defaultItemViewClickListener(holder: Holder, position: Int): View.OnClickListener {

        return View.OnClickListener {
            if (CheckAdLoad.mInterstitialAd != null) {
                val builder = AlertDialog.Builder(context)
                @SuppressLint("InflateParams") val view =
                    activity!!.layoutInflater.inflate(R.layout.adloading_dialog, null, false)
                builder.setView(view)
                // Not cancelable, so the user cannot close the dialog before an ad callback
                // dismisses it.
                builder.setCancelable(false)

                val dialog = builder.create()
                dialog.show()

                // The callback is attached before show() so the player opens only after the ad is
                // dismissed; a failed show closes the loading dialog and drops the ad, so the next
                // click opens the player.
                CheckAdLoad.mInterstitialAd!!.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            try {
                                dialog.dismiss()
                            } catch (e: Exception) {
                            }
                            // The check is case-sensitive: six lowercase extensions plus ".MP4"
                            // and ".3GP" pass, so "clip.mkv" opens the player, while "clip.MKV" or
                            // "clip.Mov" closes the ad and opens nothing.
                            if (files[position].name.endsWith(".mp4") || files[position].name.endsWith(
                                    ".3gp"
                                ) || files[position].name.endsWith(
                                    ".flv"
                                ) || files[position].name.endsWith(".mkv") || files[position].name.endsWith(
                                    ".avi"
                                ) || files[position].name.endsWith(".mov") || files[position].name.endsWith(
                                    ".MP4"
                                ) || files[position].name.endsWith(".3GP")
                            ) {
                                val i = Intent(context, VideoPlayerActivity::class.java)
                                i.putParcelableArrayListExtra(
                                    "files",
                                    files as ArrayList<out Parcelable>
                                )
                                // The index into files; the player side reads this "position"
                                // extra to seek to the tapped video.
                                i.putExtra("position", position)
                                i.putExtra("is_from_multi_split", false)
                                context.startActivity(i)
                            }
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            try {
                                dialog.dismiss()
                            } catch (e: Exception) {
                            }
                            // Dropping the ad means the next tap takes the no-ad branch and opens
                            // the player directly.
                            CheckAdLoad.mInterstitialAd = null
                        }

                        override fun onAdShowedFullScreenContent() {

                            // Cleared as soon as the ad is on screen so the same ad is not shown
                            // again; this callback object stays attached to the showing ad, so
                            // dismissal still opens the player.
                            CheckAdLoad.mInterstitialAd = null
                        }
                    }

                CheckAdLoad.mInterstitialAd!!.show(activity!!)
            } else {
                // The no-ad path applies the same extension filter and extras as the dismiss
                // callback.
                if (files[position].name.endsWith(".mp4") || files[position].name.endsWith(".3gp") || files[position].name.endsWith(
                        ".flv"
                    ) || files[position].name.endsWith(".mkv") || files[position].name.endsWith(".avi") || files[position].name.endsWith(
                        ".mov"
                    ) || files[position].name.endsWith(".MP4") || files[position].name.endsWith(
                        ".3GP"
                    )
                ) {
                    val i = Intent(context, VideoPlayerActivity::class.java)
                    i.putParcelableArrayListExtra("files", files as ArrayList<out Parcelable>)
                    i.putExtra("position", position)
                    i.putExtra("is_from_multi_split", false)
                    context.startActivity(i)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }

    inner class Holder(var view: View) : RecyclerView.ViewHolder(view) {
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        var fileName: TextView = view.findViewById(R.id.file_name)

    }




}
