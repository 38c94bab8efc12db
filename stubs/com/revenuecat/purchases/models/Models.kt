// Stand-in for RevenueCat's store models (com.revenuecat.purchases.models).
package com.revenuecat.purchases.models

class StoreProduct(val id: String)

class StoreTransaction
