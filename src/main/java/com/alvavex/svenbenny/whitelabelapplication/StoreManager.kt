package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.util.LongSparseArray
import com.alvavex.svenbenny.billingmanager.BillingProduct
import store.BillingStore

/**
 * Asks the app store for the price and purchase state of the products.
 */
class StoreManager private constructor() {

    interface OnGetBillingDetailsResultListener {
        fun onGetBillingDetailsResult(result: Int, billingProducts: LongSparseArray<BillingProduct>?)
    }

    /**
     * Tells the listener the store's details of the products that it knows, by product id.
     */
    fun getBillingDetails(products: List<ProductInfo>, listener: OnGetBillingDetailsResultListener) {
        val details = LongSparseArray<BillingProduct>()
        val known = BillingStore.queryProducts(products.mapNotNull { it.productIdentifier })
        for (product in products) {
            known[product.productIdentifier]?.let { details.put(product.id, it) }
        }
        listener.onGetBillingDetailsResult(RESULT_SUCCESSFUL, details)
    }

    companion object {
        const val RESULT_SUCCESSFUL = 0
        private val instance = StoreManager()

        fun getInstance(): StoreManager? = instance
    }
}
