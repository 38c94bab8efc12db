/*
 * Splits one input video into numbered MP4 segments with FFmpegKit and shows progress and the
 * result, along with ad, purchase and review handling. onCreate binds the views, asks RevenueCat
 * which purchases are active, and then decides whether to load an interstitial and which banner to
 * show (AdMob or a custom one configured in Firebase). In parallel, it starts ProgressSplitVideo,
 * which runs FFmpeg in the background and feeds statistics into the progress bar. When the split
 * finishes, the success screen appears straight away, or after any loaded interstitial closes. The
 * user can then open SplittedVideosActivity with the output folder.
 */
package sj.videosplitter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.Statistics
import com.bumptech.glide.Glide
import com.daimajia.numberprogressbar.NumberProgressBar
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.skydoves.elasticviews.ElasticButton

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

import sj.videosplitter.customasynctask.CoroutinesAsyncTask
import sj.videosplitter.utils.Utilities

class SplitterProcessActivity : AppCompatActivity() {
    /**
     * Views bound in onCreate; every later use assumes onCreate has already run findViewById, or
     * the lateinit access throws.
     */
    lateinit var numberProgressBar: NumberProgressBar
    lateinit var processingStatusTxt: TextView
    lateinit var lottieAnimationView: LottieAnimationView
    lateinit var seeSplitVideos: ElasticButton
    lateinit var adViewSplitterProcessActivity: AdView

    /**
     * Set to true only when RevenueCat reports an active subscription or the lifetime no-ad
     * product.
     */
    private var isPremium: Boolean = false
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Key in the "ad_pref" preferences that holds an ad-removal end time in epoch milliseconds,
     * read by isAdRemovalActive.
     */
    private val adRemovalKey = "ad_removal_key"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splitter_process)
        sharedPreferences = getSharedPreferences("ad_pref", MODE_PRIVATE)

        // The review request starts here so its ReviewInfo task may already be complete by the
        // time showInAppReview attaches its listener.
        val manager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()

        processingStatusTxt = findViewById(R.id.progress_label_vid_split_proc_act)
        numberProgressBar = findViewById(R.id.number_progress_vid_split_proc_act)
        lottieAnimationView = findViewById(R.id.animation_view_vid_split_proc_act)
        seeSplitVideos = findViewById(R.id.open_videos_btn_vid_split_proc_act)
        adViewSplitterProcessActivity = findViewById(R.id.adView_vid_split_proc_act)


        MobileAds.initialize(this) { }
        customAdLayout = findViewById(R.id.custom_ad_layout_vid_split_proc_act)
        customAdImageView = findViewById(R.id.custom_ad_main_logo_vid_split_proc_act)
        customAdTitle = findViewById(R.id.custom_ad_title_vid_split_proc_act)
        customAdDesc = findViewById(R.id.custom_ad_desc_vid_split_proc_act)
        customAdBtn = findViewById(R.id.custom_ad_btn_vid_split_proc_act)


        // The customer info arrives asynchronously, so ad decisions happen after the split task
        // below may already be running. onError does nothing, so on failure no banner, custom ad
        // or interstitial is loaded.
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {

            override fun onReceived(customerInfo: CustomerInfo) {
                val ids: Set<String> = customerInfo.allPurchasedProductIds
                var isNoAdActive = false
                // Any purchased product id that contains the lifetime no-ad string counts, even if
                // other ids are also present.
                if (ids.isNotEmpty()) {
                    for (id in  ids) {
                        if (id.contains("vid_split_life_time_no_ad")) {
                            Utilities.SHOW_APP_OPEN_AD = false
                            isNoAdActive = true
                        }
                    }
                }
                if (customerInfo.activeSubscriptions.isNotEmpty()) {
                    Utilities.SHOW_APP_OPEN_AD = false
                }

                // Only fully non-paying users reach showAd. A local timed ad removal suppresses
                // the interstitial and app-open ad but still shows a banner or the custom ad.
                if (customerInfo.activeSubscriptions.isEmpty() && !isNoAdActive) {
                    if (isAdRemovalActive()) {
                        Utilities.SHOW_APP_OPEN_AD = false
                    }else{
                        Utilities.SHOW_APP_OPEN_AD = true
                        loadInterstitialAndCallbacks()
                    }
                   showAd()
                }
                // Paid users get both banner containers hidden, overriding the XML defaults.
                if (customerInfo.activeSubscriptions.isNotEmpty() || isNoAdActive) {
                    adViewSplitterProcessActivity.visibility = View.GONE
                    customAdLayout.visibility = View.GONE
                    isPremium = true
                }
            }

            override fun onError(error: PurchasesError) {
            }
        })

        // The segment length comes from the "segment_time" extra and falls back to 15 when the
        // caller did not pass one.
        ProgressSplitVideo(
            this@SplitterProcessActivity, intent.getIntExtra("segment_time", 15)
        ).execute()



        showInAppReview(request, manager)
    }

    /**
     * Detaches the Firebase listener added in showAd, since it otherwise stays registered and
     * keeps a reference to this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        valueEventListener?.let { myRef?.removeEventListener(it) }
    }

    /**
     * Loads asynchronously into mInterstitialAd. onPostExecute shows it only if loading finished
     * before the split did; otherwise it stays null and the success UI appears directly.
     */
    private fun loadInterstitialAndCallbacks() {
        InterstitialAd.load(
            this,
            getString(R.string.interstitial_adUnit),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
    }

    var database: FirebaseDatabase? = null

    var myRef: DatabaseReference? = null
    var valueEventListener: ValueEventListener? = null
    /**
     * Non-null only between a successful load and the moment the ad is shown;
     * onAdShowedFullScreenContent clears it so the same ad is never shown twice.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Stays false unless Firebase sends a true "show_custom_ad_a" child, so the AdMob banner is
     * the default.
     */
    var showCustomAd: Boolean = false
    lateinit var customAdLayout: LinearLayout
    lateinit var customAdImageView: ImageView
    lateinit var customAdTitle: TextView
    lateinit var customAdDesc: TextView
    lateinit var customAdBtn: Button
    /**
     * Guards onDataChange so that only the first snapshot configures the ad; later remote edits
     * are ignored while this screen is open.
     */
    var loadOnce: Boolean = true
    /**
     * Custom-ad fields filled from the "custom_ad_a" node. Each remains null if its child key is
     * missing.
     */
    var imgLink: String? = null
    var adTitle: String? = null
    var desc: String? = null
    var btnTxt: String? = null
    var landingUrl: String? = null

    /**
     * Listens on the "custom_ad_a" node and, on the first snapshot, shows either the custom ad
     * (image via Glide, texts, and a button opening landingUrl) or a regular AdMob banner.
     */
    private fun showAd() {

        database = FirebaseDatabase.getInstance()


        myRef = database?.getReference("custom_ad_a")
        if (myRef != null) {
            // addValueEventListener returns the listener it was given, and this reference is kept
            // so onDestroy can remove it.
            valueEventListener = myRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The custom ad configuration is applied only on the first update
                    if (loadOnce) {
                        loadOnce = false
                        // Children are matched by exact key. Unknown keys are skipped, and order
                        // does not matter because rendering waits until the loop ends.
                        for (data in snapshot.children) {
                            val key = data.key
                            if (key == "show_custom_ad_a") {
                                // The value is cast straight to Boolean, so the child must be
                                // stored as a boolean in the database.
                                showCustomAd = data.value as Boolean
                            }
                            if (key == "ad_logo_a") {
                                // String templates turn a missing or non-string value into its
                                // text form; for example, a null value becomes the text "null".
                                imgLink = "${data.value}"

                            }
                            if (key == "ad_title_a") {
                                adTitle = "${data.value}"

                            }
                            if (key == "ad_desc_a") {
                                desc = "${data.value}"

                            }
                            if (key == "ad_btn_txt_a") {
                                btnTxt = "${data.value}"

                            }
                            if (key == "ad_landing_url_a") {
                                landingUrl = "${data.value}"
                            }
                        }

                        // Only one of the two ad containers is visible at a time. Each branch
                        // hides the other before filling its own.
                        if (showCustomAd) {
                            adViewSplitterProcessActivity.visibility = View.GONE
                            customAdLayout.visibility = View.VISIBLE
                            Glide.with(this@SplitterProcessActivity)
                                .load(imgLink)
                                .into(customAdImageView)
                            customAdTitle.text = adTitle
                            customAdDesc.text = desc
                            customAdBtn.text = btnTxt
                            customAdBtn.setOnClickListener {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(landingUrl)
                                    )
                                )
                            }
                        } else {
                            customAdLayout.visibility = View.GONE
                            adViewSplitterProcessActivity.visibility = View.VISIBLE
                            val adRequest = AdRequest.Builder().build()
                            adViewSplitterProcessActivity.loadAd(adRequest)
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        }
    }

    /**
     * Background task that runs the FFmpeg split. doInBackground returns 0 on success and 1 on any
     * failure, and onPostExecute turns that code into the success screen or an error toast.
     */
    inner class ProgressSplitVideo(var context: Context, var segmentTime: Int) :
        CoroutinesAsyncTask<Void, Int, Int>("progress_split_video") {
        /**
         * The output directory created in doInBackground and read again in onPostExecute and the
         * button handlers; it stays null if creating it failed.
         */
        var convertedFilePath: File? = null
        override fun onPreExecute() {
        }

        /**
         * Sets up progress reporting, creates the output directory, picks the input URI by SDK
         * level, and runs FFmpeg synchronously on this background thread.
         */
        override fun doInBackground(vararg params: Void?): Int {
            // Statistics arrive on an FFmpeg thread, so the bar is updated through runOnUiThread.
            // onPostExecute clears the callback, which holds this activity.
            FFmpegKitConfig.enableStatisticsCallback { statistics ->
                runOnUiThread {
                    try {
                        // The computed percentage is used only when it differs from 100. An empty
                        // string (statistics time 0) makes toInt throw, and the catch simply skips
                        // that update.
                        if (updateProgress(statistics)
                                .toInt() != 100
                        ) {
                            numberProgressBar.progress =
                                updateProgress(statistics).toInt()
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }


            // If the output directory cannot be created, the user sees a toast and the activity
            // closes; returning 1 makes onPostExecute also show the error toast.
            try {
                convertedFilePath = Utilities.getConvertedFile(
                    getOutputPath(),
                    ""
                )
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@SplitterProcessActivity,
                        "Something went wrong\nPlease try again",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                return 1
            }

            // Android 10 and later read the "uri" extra, while older versions read "video_uri".
            // Either way, the content URI is turned into an FFmpeg SAF read parameter so FFmpeg
            // can open it without a file path.
            val inputFile: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FFmpegKitConfig.getSafParameterForRead(
                    this@SplitterProcessActivity,
                    Uri.parse(intent.getStringExtra("uri"))
                )
            } else {
                FFmpegKitConfig.getSafParameterForRead(
                    this@SplitterProcessActivity,
                    Uri.parse(intent.getStringExtra("video_uri"))
                )

            }

            // The segment muxer can only cut at keyframes. A GOP of 9, no scene-cut keyframes, and
            // a keyframe forced every 9 seconds keep the cuts close to each segmentTime boundary.
            // reset_timestamps starts each part at zero, and %03d numbers the files
            // Split_Video000.mp4, Split_Video001.mp4, and so on.
            val command = arrayOf(
                "-i", inputFile,
                "-c:v", "libx264",
                "-crf", "22",
                "-map", "0",
                "-segment_time",
                "$segmentTime",
                "-g", "9",
                "-sc_threshold", "0",
                "-force_key_frames",
                "expr:gte(t,n_forced*9)",
                "-f", "segment",
                "-reset_timestamps", "1",
                "-preset", "ultrafast",
                "${convertedFilePath!!.path}${File.separator}Split_Video%03d.mp4"
            )
            val session = FFmpegKit.executeWithArguments(command)
            // Any non-success return code, including cancellation, maps to 1.
            return if (session.returnCode.isValueSuccess) 0 else 1
        }

        /**
         * Runs on the UI thread. It first clears the global statistics callback so no late update
         * touches this activity, then hides the bar and picks the outcome.
         */
        override fun onPostExecute(result: Int?) {
            FFmpegKitConfig.enableStatisticsCallback(null)
            numberProgressBar.visibility = View.GONE
            if (result != null) {
                if (result == 0) {
                    // With an interstitial ready, a non-cancelable loading dialog covers the
                    // screen and the success UI is deferred to the ad callbacks; the early return
                    // below keeps the direct path from also running.
                    if (mInterstitialAd != null) {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                        val inflater = layoutInflater
                        val dialogLayout: View = inflater.inflate(R.layout.adloading_dialog, null, false)
                        builder.setView(dialogLayout)
                        builder.setCancelable(false)
                        val alertDialog = builder.create()
                        alertDialog.show()
                        mInterstitialAd!!.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                // The ad-dismissed path passes true to seeSplittedVideoFiles,
                                // while the failed-to-show path and the no-ad path both pass
                                // false.
                                override fun onAdDismissedFullScreenContent() {
                                    try {
                                        alertDialog.dismiss()
                                    } catch (ignored: Exception) {
                                    }
                                    try {
                                        convertedFilePath?.let {
                                            // Refreshes the gallery for the new files before
                                            // showing the success animation and the button that
                                            // opens the output folder.
                                            Utilities.refreshGallery(it.path, context)
                                            lottieAnimationView.setAnimation(R.raw.success_json)
                                            lottieAnimationView.repeatCount = 0
                                            lottieAnimationView.playAnimation()
                                            processingStatusTxt.text =
                                                resources.getString(R.string.success_text)
                                            seeSplitVideos.visibility = View.VISIBLE

                                            seeSplitVideos.setOnClickListener {

                                                convertedFilePath?.let { convertedFile ->
                                                    seeSplittedVideoFiles(
                                                        convertedFile, true
                                                    )
                                                }
                                            }
                                            // Removes the temporary folders for trimmed and
                                            // rotated or flipped media once the split has
                                            // succeeded; deleteFolder returns false without error
                                            // if a folder does not exist.
                                            deleteFolder(
                                                File(
                                                    "${getExternalFilesDir(null)}/TrimmedVideoTemp/"
                                                )
                                            )
                                            deleteFolder(
                                                File(
                                                    "${getExternalFilesDir(null)}${Utilities.TEMP_DIRECTORY_TO_SAVE_ROTATE_FLIP_MEDIA_NOW}"
                                                )
                                            )
                                        }
                                    } catch (ignored: Exception) {
                                    }
                                }

                                // When the ad cannot be shown, the same success steps run as after
                                // a dismissal, so the user is never left on the loading dialog.
                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    try {
                                        alertDialog.dismiss()
                                    } catch (ignored: Exception) {
                                    }
                                    try {
                                        convertedFilePath?.let {
                                            Utilities.refreshGallery(it.path, context)
                                            lottieAnimationView.setAnimation(R.raw.success_json)
                                            lottieAnimationView.repeatCount = 0
                                            lottieAnimationView.playAnimation()
                                            processingStatusTxt.text =
                                                resources.getString(R.string.success_text)
                                            seeSplitVideos.visibility = View.VISIBLE

                                            seeSplitVideos.setOnClickListener {

                                                convertedFilePath?.let { convertedFile ->
                                                    seeSplittedVideoFiles(
                                                        convertedFile, false
                                                    )
                                                }
                                            }
                                            deleteFolder(
                                                File(
                                                    "${getExternalFilesDir(null)}/TrimmedVideoTemp/"
                                                )
                                            )
                                            deleteFolder(
                                                File(
                                                    "${getExternalFilesDir(null)}${Utilities.TEMP_DIRECTORY_TO_SAVE_ROTATE_FLIP_MEDIA_NOW}"
                                                )
                                            )
                                        }
                                    } catch (ignored: Exception) {
                                    }
                                }

                                override fun onAdShowedFullScreenContent() {
                                    mInterstitialAd = null
                                }
                            }
                        mInterstitialAd!!.show(this@SplitterProcessActivity)
                        return
                    }
                    // Direct success path used when no interstitial was loaded. Any exception in
                    // these UI steps is swallowed, which leaves the screen in whatever state it
                    // had reached.
                    try {
                        convertedFilePath?.let {
                            Utilities.refreshGallery(it.path, context)
                            lottieAnimationView.setAnimation(R.raw.success_json)
                            lottieAnimationView.repeatCount = 0
                            lottieAnimationView.playAnimation()
                            processingStatusTxt.text = resources.getString(R.string.success_text)
                            seeSplitVideos.visibility = View.VISIBLE

                            seeSplitVideos.setOnClickListener {

                                convertedFilePath?.let { convertedFile ->
                                    seeSplittedVideoFiles(
                                        convertedFile, false
                                    )
                                }
                            }
                            deleteFolder(
                                File(
                                    "${getExternalFilesDir(null)}/TrimmedVideoTemp/"
                                )
                            )
                            deleteFolder(
                                File(
                                    "${getExternalFilesDir(null)}${Utilities.TEMP_DIRECTORY_TO_SAVE_ROTATE_FLIP_MEDIA_NOW}"
                                )
                            )
                        }
                    } catch (ignored: Exception) {
                    }
                } else {
                    Toast.makeText(
                        this@SplitterProcessActivity,
                        getString(R.string.something_went_wrong_label),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    this@SplitterProcessActivity,
                    getString(R.string.something_went_wrong_label),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Returns the percentage as text: time × 100 ÷ video length, rounded half-up to an
         * integer, then integer-divided by 1000. For example, with time 30000 and length 60:
         * 3000000 ÷ 60 = 50000, then 50000 / 1000 = 50. Time 0 or below gives an empty string.
         */
        private fun updateProgress(statistics: Statistics): String {
            return if (statistics.time > 0) {
                // The video length is looked up again for every statistics update, always from the
                // "uri" extra; the !! throws if that extra is absent, and the caller's catch then
                // drops the update.
                val videoLength = Utilities.getVideoLength(
                    this@SplitterProcessActivity, intent.getStringExtra("uri")!!
                )
                ((((BigDecimal(statistics.time).multiply(BigDecimal(100))).divide(
                    BigDecimal(
                        videoLength
                    ), 0, RoundingMode.HALF_UP
                )).toString().toInt()) / 1000).toString()
            } else {
                ""
            }
        }

        /**
         * Deletes depth-first, because File.delete only removes empty directories. Returns the
         * result of deleting the top folder, or false when it is null or missing; failures on
         * individual children are not reported.
         */
        fun deleteFolder(folder: File?): Boolean {
            if (folder != null && folder.exists()) {
                if (folder.isDirectory) {
                    val files = folder.listFiles()
                    if (null != files) {
                        for (f in files) {
                            if (f.isDirectory) {
                                deleteFolder(f)
                            } else {
                                f.delete()
                            }
                        }
                    }
                }
                return folder.delete()
            }
            return false
        }
    }

    /**
     * Sets the global just-processed flag before opening the results screen with the folder path,
     * then finishes so Back does not return to this screen.
     */
    fun seeSplittedVideoFiles(convertedFile: File, fromSplitterActivity: Boolean) {
        Utilities.JUST_DONE_VIDEO_PROCESS = true
        startActivity(
            Intent(
                this@SplitterProcessActivity,
                SplittedVideosActivity::class.java
            ).apply {
                putExtra("from_splitter_process_activity", fromSplitterActivity)
                putExtra("from_splitter_activity", true)
                putExtra("path", convertedFile.path)
            })
        finish()
    }

    /**
     * Builds a new, unique output directory path ending in a separator: the storage root, a shared
     * media subdirectory, the input file name with dots replaced by underscores, and the current
     * millis. For example, "clip.mp4" at millis 123456 gives ".../clip_mp4_123456/".
     */
    fun getOutputPath(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, output goes under the app-specific external files directory; older
            // versions use the shared external storage root and read the "video_uri" extra
            // instead.
            val filesDir: String = getExternalFilesDir(null).toString()
            val fileName = Utilities.getFileName(
                Uri.parse(
                    intent.getStringExtra("uri")!!
                ), this
            )
            val currentTime = System.currentTimeMillis()
            "${filesDir}${Utilities.DIRECTORY_TO_SAVE_MEDIA_NOW}${fileName!!.replace(".", "_")}_${currentTime}/"
        } else {
            val filesDir: String = Environment.getExternalStorageDirectory().toString()
            val fileName = Utilities.getFileName(
                Uri.parse(
                    intent.getStringExtra("video_uri")!!
                ), this
            )
            val currentTime = System.currentTimeMillis()
            "${filesDir}${Utilities.DIRECTORY_TO_SAVE_MEDIA_NOW}${fileName!!.replace(".", "_")}_${currentTime}/"
        }
    }

    /**
     * Launches the Play in-app review at most once per stored preferences. The "app_launch"
     * counter is set to 1 as soon as an attempt is made, whatever the flow's outcome, and is
     * skipped entirely while offline.
     */
    private fun showInAppReview(request: Task<ReviewInfo>, manager: ReviewManager) {
        if (isInternetAvailable()) {
            val sharedPreferencesObj = getSharedPreferences("sharedPr", Context.MODE_PRIVATE)
            val countLaunch = sharedPreferencesObj.getInt("app_launch", 0)
            if (countLaunch == 0) {
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        val flow =
                            manager.launchReviewFlow(this@SplitterProcessActivity, reviewInfo)
                        // The flow has finished; the API does not report whether a review was left.
                        flow.addOnCompleteListener { _ -> }
                    } else {
                        // There was some problem, continue regardless of the result.
                        val reviewErrorCode = (task.exception as ReviewException).errorCode
                    }
                }
                val myEdit = sharedPreferencesObj.edit()
                myEdit.putInt("app_launch", 1)
                // commit is the fallback if apply throws; both store the same value.
                try {
                    myEdit.apply()
                } catch (e: Exception) {
                    myEdit.commit()
                }
            }
        }
    }

    /**
     * On Android 6 and later, only Wi-Fi, cellular or Ethernet transports count as connected, and
     * a missing network or missing capabilities gives false. Earlier versions rely on
     * NetworkInfo.isConnected.
     */
    private fun  isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            return activeNetworkInfo.isConnected
        }
    }


    /**
     * The removal is active only while the stored end time is in the future; the default 0 means
     * never purchased or long expired, which gives false.
     */
    private fun isAdRemovalActive(): Boolean {
        val removalEndTime = sharedPreferences.getLong(adRemovalKey, 0L)
        return removalEndTime > System.currentTimeMillis()
    }

}
