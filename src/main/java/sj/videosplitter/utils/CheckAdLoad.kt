/*
 * Holds one interstitial ad in a companion field shared across the app.
 */
package sj.videosplitter.utils

import com.google.android.gms.ads.interstitial.InterstitialAd

class CheckAdLoad {
    companion object {
        var mInterstitialAd: InterstitialAd? = null
    }
}
