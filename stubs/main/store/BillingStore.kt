/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid:
 * no purchases and no product details, unless a test's own call sets some.
 */
package store

import com.alvavex.svenbenny.billingmanager.BillingProduct

object BillingStore {
    private val products = HashMap<String, BillingProduct>()

    /** For tests only. */
    fun setProduct(product: BillingProduct) {
        products[product.productIdentifier] = product
    }

    /** The details of those of the product identifiers that the store knows. */
    fun queryProducts(productIdentifiers: List<String>): Map<String, BillingProduct> =
        productIdentifiers.mapNotNull { products[it] }.associateBy { it.productIdentifier }
}
