/*
 * Shows the premium offer and runs its purchase through the shared RevenueCat Purchases instance.
 * A tap on buy first fetches the store product for LIFETIME_NO_AD_ID, then starts the purchase
 * with that product. Each failure path (no product returned, a fetch error, or a purchase error)
 * ends in the same short toast and leaves the screen open. A completed purchase sets two Utilities
 * flags and then closes. Every way out, whether the button, Back or a completed purchase, goes
 * through closeOffer, which reads the is_from_start_activity extra to decide whether MainActivity
 * is started before finishing.
 */
package sj.videosplitter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import sj.videosplitter.utils.Utilities

/**
 * Offers the lifetime no-ads product. Opened from the start screen it goes on to MainActivity when
 * closed; opened from the player it returns there.
 */
class GoPremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_premium)

        // Binding the callback to this activity's lifecycle routes system Back through closeOffer,
        // so Back behaves exactly like the close button instead of only finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeOffer()
            }
        })
        findViewById<Button>(R.id.close_premium_btn).setOnClickListener { closeOffer() }
        findViewById<Button>(R.id.buy_premium_btn).setOnClickListener { buyLifetimeNoAds() }
    }

    private fun buyLifetimeNoAds() {
        Purchases.sharedInstance.getProducts(listOf(LIFETIME_NO_AD_ID), object : GetStoreProductsCallback {
            override fun onReceived(storeProducts: List<StoreProduct>) {
                // An empty product list is handled like a fetch error: the toast shows and no
                // purchase is started.
                val product = storeProducts.firstOrNull() ?: return showPurchaseFailed()
                val params = PurchaseParams.Builder(this@GoPremiumActivity, product).build()
                Purchases.sharedInstance.purchase(params, object : PurchaseCallback {
                    override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                        // Both flags are written before closeOffer finishes the activity, so they
                        // are already set when the next screen resumes.
                        Utilities.JUST_PURCHASED_PREMIUM = true
                        Utilities.SHOW_APP_OPEN_AD = false
                        closeOffer()
                    }

                    // userCancelled is not checked, so a user who backs out of the store sheet
                    // sees the same failure toast as a real error.
                    override fun onError(error: PurchasesError, userCancelled: Boolean) {
                        showPurchaseFailed()
                    }
                })
            }

            override fun onError(error: PurchasesError) {
                showPurchaseFailed()
            }
        })
    }

    private fun showPurchaseFailed() {
        Toast.makeText(this, getString(R.string.purchase_failed_label), Toast.LENGTH_SHORT).show()
    }

    private fun closeOffer() {
        // The extra defaults to false, so an offer opened without it only finishes and the screen
        // below it comes back.
        if (intent.getBooleanExtra("is_from_start_activity", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    companion object {
        const val LIFETIME_NO_AD_ID = "vid_split_life_time_no_ad"
    }
}
