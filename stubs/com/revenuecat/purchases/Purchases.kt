// Stand-in for RevenueCat's billing SDK (com.revenuecat.purchases). It answers unpaid: no purchased
// products, no subscriptions, and a purchase that does not go through. Only a test sets otherwise.
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction

class CustomerInfo(val allPurchasedProductIds: Set<String>, val activeSubscriptions: Set<String>)

class PurchasesError(val message: String)

class PurchaseParams(val storeProduct: StoreProduct) {
    class Builder(activity: Activity, private val storeProduct: StoreProduct) {
        fun build() = PurchaseParams(storeProduct)
    }
}

class Purchases private constructor() {
    var purchasedProductIds: Set<String> = emptySet()
    var activeSubscriptions: Set<String> = emptySet()
    var purchasesGoThrough = false

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(CustomerInfo(purchasedProductIds, activeSubscriptions))
    }

    fun getProducts(productIds: List<String>, callback: GetStoreProductsCallback) {
        // Every requested id comes back as a product, unlike RevenueCat, which returns only the
        // products the store knows.
        callback.onReceived(productIds.map { StoreProduct(it) })
    }

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        if (!purchasesGoThrough) {
            callback.onError(PurchasesError("The purchase was not completed"), false)
            return
        }
        val productId = purchaseParams.storeProduct.id
        purchasedProductIds = purchasedProductIds + productId
        callback.onCompleted(StoreTransaction(), CustomerInfo(purchasedProductIds, activeSubscriptions))
    }

    companion object {
        /**
         * Usable without Purchases.configure, unlike RevenueCat, whose sharedInstance throws
         * before configuration.
         */
        @JvmStatic
        val sharedInstance = Purchases()
    }
}
