/*
 * Plays a set of split video clips back to back in one ExoPlayer, and wraps playback with share,
 * rate, premium and ad controls. The clip list comes from the launching intent either as content
 * URIs (multi-split) or as File objects, and a background loader feeds it into a
 * ConcatenatingMediaSource attached to the player. A RevenueCat customer-info query decides
 * premium status: premium users get both ad views hidden, while everyone else goes through showAd.
 * showAd reads one Firebase node and shows either a custom ad or an AdMob banner. The share button
 * maps the player's current item index back into whichever list was loaded, so the player items
 * and that list must stay in the same order.
 */
package sj.videosplitter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import java.io.File
import sj.videosplitter.asynctasks.LoadVideoFilesForMultiSplit
import sj.videosplitter.asynctasks.LoadVideosForPlayer
import sj.videosplitter.utils.Utilities

/**
 * Covers the deprecated calls below, such as getSerializableExtra, FLAG_FULLSCREEN and
 * ConcatenatingMediaSource.
 */
@Suppress("DEPRECATION")

class VideoPlayerActivity : AppCompatActivity() {

    lateinit var videoView: PlayerView
    private lateinit var sharedPreferences: SharedPreferences

    lateinit var shareLayout: LinearLayout
    lateinit var rateAppLayout: LinearLayout
    lateinit var premiumLayout: LinearLayout
    lateinit var shareVideoTextView: TextView
    lateinit var premiumTextView: TextView
    /**
     * Only one of uriFiles and files is assigned, chosen by the is_from_multi_split extra; reading
     * the other throws UninitializedPropertyAccessException.
     */
    private lateinit var uriFiles: ArrayList<Uri>
    private lateinit var files: ArrayList<File>

    private lateinit var player: ExoPlayer
    private lateinit var dataSourceFactory: DataSource.Factory
    /**
     * The share handler treats player item i as element i of uriFiles or files, so the loaders
     * must append sources in list order.
     */
    private lateinit var concatenatingMediaSource: ConcatenatingMediaSource

    /**
     * The stored value is an expiry time in epoch milliseconds in the ad_pref preferences, read by
     * isAdRemovalActive.
     */
    private val adRemovalKey = "ad_removal_key"
    /**
     * Set to true either by the purchase check in onCreate or by onResume after a fresh purchase.
     */
    private var isPremium = false
    lateinit var adViewMainVideoPlayerActivity: AdView


    // custom ad
    var showCustomAd: Boolean = false
    /**
     * Guards onDataChange so that only the first Firebase snapshot builds the ad view.
     */
    var loadOnce: Boolean = true
    var imgLink: String? = null
    var adTitle: String? = null
    var desc: String? = null
    var btnTxt: String? = null
    var landingUrl: String? = null
    lateinit var customAdLayout: LinearLayout
    lateinit var customAdImageView: ImageView
    lateinit var customAdTitle: TextView
    lateinit var customAdDesc: TextView
    lateinit var customAdBtn: Button
    var myRef: DatabaseReference? = null
    var valueEventListener: ValueEventListener? = null
    var database: FirebaseDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        sharedPreferences = getSharedPreferences("ad_pref", Context.MODE_PRIVATE)


        // Hide the status bar.
        try {
            // On API 30 and up the insets controller hides the status bar, and older versions use
            // the fullscreen window flag; any exception, including a null controller, is swallowed
            // and leaves the bar visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.windowInsetsController!!.hide(
                WindowInsets.Type.statusBars()
            ) else window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } catch (ignored: Exception) {
        }

        videoView = findViewById(R.id.video_view)

        shareLayout = findViewById(R.id.share_video_layout_main_vid_layout)
        rateAppLayout = findViewById(R.id.rate_app_layout_main_vid_layout)
        premiumLayout = findViewById(R.id.premium_layout_main_vid_layout)
        adViewMainVideoPlayerActivity = findViewById(R.id.adView_main_video_player_activity)

        // The empty callback ignores the initialization result; the AdMob banner is only loaded
        // later, in showAd.
        MobileAds.initialize(this) {}

        // custom ad
        customAdLayout = findViewById(R.id.custom_ad_layout_main_video_player)
        customAdImageView = findViewById(R.id.custom_ad_main_logo_main_video_player)
        customAdTitle = findViewById(R.id.custom_ad_title_main_video_player)
        customAdDesc = findViewById(R.id.custom_ad_desc_main_video_player)
        customAdBtn = findViewById(R.id.custom_ad_btn_main_video_player)

        // check premium status
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
            }

            // Runs once the customer info arrives, after onCreate may already have finished, so
            // the ad views can change visibility after the screen is shown.
            override fun onReceived(customerInfo: CustomerInfo) {

                var hasInApp = false
                // Any purchased product ID that contains the lifetime no-ad string counts, because
                // this is a substring match and not an exact one.
                if (customerInfo.allPurchasedProductIds.isNotEmpty()) {
                    for (p in customerInfo.allPurchasedProductIds) {
                        if (p.contains("vid_split_life_time_no_ad")) {
                            hasInApp = true
                            Utilities.SHOW_APP_OPEN_AD = false
                        }
                    }
                }

                if (customerInfo.activeSubscriptions.isNotEmpty()) {
                    Utilities.SHOW_APP_OPEN_AD = false

                }


                // Example: no subscription, no lifetime purchase and no stored expiry (default 0)
                // gives currentTime < 0 as false, so SHOW_APP_OPEN_AD becomes true. showAd is
                // called on this path even when a timed ad removal is active; only the app-open
                // flag differs.
                if (customerInfo.activeSubscriptions.isEmpty() && !hasInApp) {
                    if (isAdRemovalActive()) {
                        Utilities.SHOW_APP_OPEN_AD = false
                    }else{
                        Utilities.SHOW_APP_OPEN_AD = true

                    }

                    showAd()
                }

                // This is the exact complement of the branch above, so each user gets either
                // showAd or hidden ad views, never both.
                if (customerInfo.activeSubscriptions.isNotEmpty() || hasInApp) {
                    // premium user
                    adViewMainVideoPlayerActivity.visibility = View.GONE
                    customAdLayout.visibility = View.GONE
                    isPremium = true
                }
            }
        })


        shareVideoTextView = findViewById(R.id.share_video_txt)

        val shareText = " " + resources.getString(R.string.share_video_txt) + " "

        shareVideoTextView.text = shareText

        premiumTextView = findViewById(R.id.premium_txt)

        val goPremiumText = "   " + resources.getString(R.string.go_premium_no_ads_text) + "   "
        premiumTextView.text = goPremiumText

        if (intent.getBooleanExtra("is_from_multi_split", false)) {
            // The cast needs an ArrayList of Uri; if the extra is absent, the cast of null to a
            // non-null type throws.
            uriFiles = intent.getSerializableExtra("uri_files") as ArrayList<Uri>
        } else {


            files = intent.getSerializableExtra("files") as ArrayList<File>
        }


        player = ExoPlayer.Builder(this).build()
        videoView.player = player
        // The data source factory is handed to the loaders, which build the per-clip media sources
        // from it.
        dataSourceFactory = DefaultDataSource.Factory(this)

        videoView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility -> val isFromMultiSplit = intent.getBooleanExtra("is_from_multi_split", false) })


        concatenatingMediaSource = ConcatenatingMediaSource()

        // Both loaders receive the same player and concatenating source, and the branch only picks
        // how clips are resolved: content URIs or files.
        if (intent.getBooleanExtra("is_from_multi_split", false)) {
            LoadVideoFilesForMultiSplit(
                this,
                uriFiles,
                dataSourceFactory,
                concatenatingMediaSource,
                player
            ).execute()
        } else {
            LoadVideosForPlayer(
                this,
                files,
                dataSourceFactory,
                concatenatingMediaSource,
                player
            ).execute()
        }


        shareLayout.setOnClickListener {

            val list = ArrayList<Uri>()
            val isFromMultiSplit = intent.getBooleanExtra("is_from_multi_split", false)

            if (isFromMultiSplit) {
                // If the loader has not yet added any item, currentMediaItemIndex may not match a
                // loaded clip, so indexing relies on the player's list mirroring the input list.
                list.add(uriFiles[player.currentMediaItemIndex])
            } else {
                // File paths are turned into content URIs through the app's FileProvider authority
                // so receiving apps can read them; multi-split URIs are already shareable as they
                // are.
                val uri = FileProvider.getUriForFile(
                    this@VideoPlayerActivity,
                    getString(R.string.file_provider_authority),
                    files[player.currentMediaItemIndex]
                )
                list.add(uri)
            }


            // Only the current clip is shared, but it goes through ACTION_SEND_MULTIPLE with a
            // one-element stream list and a wildcard MIME type.
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.setType("*/*")
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)
            // From Android 10 the intent is started directly; older versions wrap it in a labelled
            // chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(intent)
            } else {
                startActivity(
                    Intent.createChooser(
                        intent,
                        getString(R.string.share_with_label)
                    )
                )
            }
        }
        // Opens the app's store listing in whatever app handles the VIEW intent.
        rateAppLayout.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=sj.videosplitter")
                )
            )
        }
        premiumLayout.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GoPremiumActivity::class.java
                )
            )
        }


        // The player is only stopped and released here if it is playing; onDestroy releases a
        // paused one.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (player.isPlaying) {
                    player.stop()
                    player.release()
                }
                finish()
            }
        })

    }

    /**
     * Releases the player on every destroy, and detaches the Firebase listener only if showAd
     * registered one.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        valueEventListener?.let { myRef?.removeEventListener(it) }
    }

    /**
     * Example: a stored expiry of 1000 with a current time of 500 returns true; the default of 0
     * always returns false.
     */
    private fun isAdRemovalActive(): Boolean {
        val expirationTime = sharedPreferences.getLong(adRemovalKey, 0)
        val currentTime = System.currentTimeMillis()
        return currentTime < expirationTime
    }

    override fun onPause() {
        super.onPause()
        // Only playWhenReady is cleared, so the playlist and position are kept for onResume.
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on first launch, so playback starts as soon as the loader has prepared items.
        startPlayer()
        Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = false
        Log.d("main_activity", "The onResume() event")

        // Hides ads right away after a purchase made on the premium screen, without a new
        // customer-info query.
        if (Utilities.JUST_PURCHASED_PREMIUM) {
            // premium user
            adViewMainVideoPlayerActivity.visibility = View.GONE
            customAdLayout.visibility = View.GONE
            isPremium = true
        }
    }

    private fun pausePlayer() {
        // Toggling playWhenReady pauses or resumes without re-preparing the media source.
        player.playWhenReady = false
        player.playbackState
    }

    private fun startPlayer() {
        player.playWhenReady = true
        player.playbackState
    }

    private fun showAd() {
        database = FirebaseDatabase.getInstance()
        // The listener stays registered until onDestroy and fires again on every
        // change at this node, so loadOnce keeps the ad from being rebuilt after the first
        // snapshot.
        myRef = database!!.getReference("custom_ad_b")

        // Read from the database
        valueEventListener = myRef!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                if (loadOnce) {
                    loadOnce = false
                    // Only recognised child keys are copied; any key missing from the snapshot
                    // leaves its field at the previous value, null for the texts.
                    for (dsp in dataSnapshot.children) {
                        if (dsp.key == "show_custom_ad_b") {
                            // The stored value must be a Boolean, or this cast throws a
                            // ClassCastException inside the listener.
                            showCustomAd = dsp.value as Boolean
                        }
                        if (dsp.key == "ad_logo_b") {
                            imgLink = dsp.value.toString()
                        }
                        if (dsp.key == "ad_title_b") {
                            adTitle = dsp.value.toString()
                        }
                        if (dsp.key == "ad_desc_b") {
                            desc = dsp.value.toString()
                        }
                        if (dsp.key == "ad_btn_txt_b") {
                            btnTxt = dsp.value.toString()
                        }
                        if (dsp.key == "ad_landing_url_b") {
                            landingUrl = dsp.value.toString()
                        }
                    }
                    // The custom ad and the AdMob banner are mutually exclusive: exactly one of
                    // the two layouts is made visible.
                    if (showCustomAd) {
                        // show my custom ad over the admob one
                        adViewMainVideoPlayerActivity.visibility = View.GONE
                        customAdLayout.visibility = View.VISIBLE

                        // icon url
                        Glide.with(this@VideoPlayerActivity)
                            .load(imgLink).into(customAdImageView)
                        // ad title
                        customAdTitle.text = adTitle

                        // ad description
                        customAdDesc.text = desc
                        //ad btn text
                        customAdBtn.text = btnTxt
                        // ad btn on click

                        customAdBtn.setOnClickListener {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(landingUrl)
                                )
                            )
                        }
                    } else {
                        // show admob ad
                        // show the admob layout
                        customAdLayout.visibility = View.GONE
                        adViewMainVideoPlayerActivity.visibility = View.VISIBLE
                        // load the add
                        val adRequest = AdRequest.Builder().build()
                        // The banner request is only made for non-premium users whose snapshot
                        // does not enable the custom ad.
                        adViewMainVideoPlayerActivity.loadAd(adRequest)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
            }
        })
    }
}
