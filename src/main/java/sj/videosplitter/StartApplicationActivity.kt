/*
 * Acts as the launch gate: it registers the notification channel, blocks Back while it decides,
 * and sends the user to MainActivity or GoPremiumActivity. With a validated connection it asks
 * Purchases for the customer info asynchronously. Inside that callback it sets
 * Utilities.SHOW_APP_OPEN_AD, starts the next screen and then finishes itself. Without a
 * connection it skips the entitlement check, goes straight to MainActivity and leaves
 * SHOW_APP_OPEN_AD as it was.
 */
package sj.videosplitter

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import sj.videosplitter.utils.Utilities

class StartApplicationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_application)
        // The channel that NotificationService posts on.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("VideoSplitterNotifications", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.app_name)).build()
        )

        // Back is swallowed while the routing decision is pending, so the user cannot leave before
        // a next screen is started; Back only shows a toast.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Toast.makeText(
                    this@StartApplicationActivity,
                    resources.getString(R.string.plaese_wait_label),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // Only the online branch looks at purchases; offline users are routed like entitled users
        // and reach MainActivity.
        if (isInternetConnected(this)) {
            Purchases.sharedInstance.getCustomerInfo(object :
                ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {
                    // A lifetime purchase is recognised by substring match, so any product id that
                    // contains the marker counts, even one with extra characters around it;
                    // several matches just set the flag again.
                    val purchasedIds = customerInfo.allPurchasedProductIds
                    var activePurchasedIds = false
                    if (purchasedIds.isNotEmpty()) {
                        purchasedIds.forEach {
                            if (it.contains("vid_split_life_time_no_ad")) {
                                // user purchased a non-consumable product
                                activePurchasedIds = true
                                Utilities.SHOW_APP_OPEN_AD = false
                            }
                        }
                    }
                    if (customerInfo.activeSubscriptions.isNotEmpty()) {
                        Utilities.SHOW_APP_OPEN_AD = false
                    }
                    // The conditions here and below are exact complements, so each callback starts
                    // exactly one of the two screens. No active subscription and no lifetime
                    // purchase leads to the paywall, flagged with is_from_start_activity, and
                    // turns the app-open ad on.
                    if (customerInfo.activeSubscriptions.isEmpty() && !activePurchasedIds) {
                        Utilities.SHOW_APP_OPEN_AD = true
                        val intent =
                            Intent(this@StartApplicationActivity, GoPremiumActivity::class.java)
                        intent.putExtra("is_from_start_activity", true)
                        startActivity(intent)
                        finish()
                    }
                    if (customerInfo.activeSubscriptions.isNotEmpty() || activePurchasedIds) {
                        val intent =
                            Intent(this@StartApplicationActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }

                override fun onError(error: PurchasesError) {
                }

            })
        } else {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

    }

    /**
     * On API 23 and later a network counts only if it reports both INTERNET and VALIDATED, so a
     * connected network without validated access returns false. Older releases fall back to the
     * deprecated activeNetworkInfo connected flag.
     */
    fun isInternetConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Check the network capabilities
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            // No network
            if (activeNetwork == null) return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

            // device does not have an internet connection
            if (networkCapabilities == null) return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            @Suppress("DEPRECATION") val networkInfo = connectivityManager.activeNetworkInfo
            @Suppress("DEPRECATION") return networkInfo != null && networkInfo.isConnected
        }

    }
}
