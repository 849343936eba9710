package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

/**
 * An issue as the app shows it: the backend's details, the store's price and the local state.
 * Type 1 issues are free, type 0 are sold, type -1 are known only from their downloaded folder.
 */
class ProductInfo(context: Context?) {
    var id: Long = 0
    var type = 0
    var name: String? = null
    var productIdentifier: String? = null
    var releaseDate: String? = null
    var position = 0
    var price: String? = null
    var isEntitled = false
    var isDisplayInIssuesGridView = true
    var isDisabled = false
    var isDownloaded = false

    fun addInfo(issue: ServicePlusIssue) {
        id = issue.id
        type = issue.type
        name = issue.name
        productIdentifier = issue.product_identifier
        releaseDate = issue.release_date
        position = issue.position
    }

    /**
     * The store's price; a purchased product is entitled.
     */
    fun addInfo(product: BillingProduct) {
        price = product.price
        if (product.isPurchased) {
            isEntitled = true
        }
    }

    override fun toString() = (name ?: id.toString()) + if (isDownloaded) " \u2713" else ""
}
