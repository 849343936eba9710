/*
 * Turns a batch of backend issues into ProductInfo entries in IssueManager's productList, then
 * asks the store for billing details, updates the empty-list views and requests folders. Each
 * issue is given its entitlement from the service library, its download state is fixed, and it is
 * either disabled as deleted or put into productList. Issues with a product identifier are
 * collected for a billing lookup. Billing results are merged by id into productList entries whose
 * type is not 1. Folders are requested last, so RequestFolderListener builds folders from the
 * updated productList.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import android.view.View
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

/**
 * A runnable used to process the issues received from the backend.
 */
internal class IssueBatchRunnable(
        private val task: IssueManager.IssueLoadTask,
        private val issues: List<ServicePlusIssue>
) : Runnable {

    override fun run() {
        val issueManager = task.manager
        // The whole batch is skipped unless the service is bound and a context exists, and the !!
        // on the next line relies on bound meaning a binder is set.
        if (issueManager.isFulfillmentServiceBound && issueManager.mContext != null) {
            val fulfillmentService = issueManager.mFulfillmentBinder!!.getService()
            val library = fulfillmentService.mLibrary
            // With no library there is no entitlement or deletion data, so the batch is dropped
            // with only a warning.
            if (library == null) {
                LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving issues from backend")
                return
            }
            val deletedIssueIds = library.deleted_issue_ids
            val entitlements = library.entitlements
            // Sized for the whole batch, but it only gets issues that have a product identifier.
            val billableProducts = ArrayList<ProductInfo>(issues.size)
            for (serviceIssue in issues) {
                val productInfo = ProductInfo(issueManager.mContext)
                productInfo.addInfo(serviceIssue)
                entitlements?.let {
                    if (entitlements.contains(productInfo.id)) {
                        productInfo.isEntitled = true
                    }
                }

                // This runs before the deleted check, so both disabled and kept products get their
                // download state fixed.
                issueManager.fixDownloadState(productInfo)

                // A deleted id goes to disableIssues instead of productList. For example, id 42 in
                // deleted_issue_ids is never put here.
                if (deletedIssueIds != null && deletedIssueIds.contains(productInfo.id)) {
                    issueManager.disableIssues(productInfo)
                } else {
                    issueManager.productList.put(productInfo)
                }
                // This runs for deleted issues too. With no product identifier there is nothing to
                // bill, so the issue is hidden from the grid unless entitled: an unentitled issue
                // with an empty identifier is hidden, and an entitled one stays visible.
                if (TextUtils.isEmpty(productInfo.productIdentifier)) {
                    if (!productInfo.isEntitled) {
                        productInfo.isDisplayInIssuesGridView = false
                    }
                } else {
                    billableProducts.add(productInfo)
                }
            }
            StoreManager.getInstance()!!
                    .getBillingDetails(billableProducts, object : StoreManager.OnGetBillingDetailsResultListener {
                        override fun onGetBillingDetailsResult(result: Int, billingProducts: LongSparseArray<BillingProduct>?) {
                            // Billing data is merged only on success with a non-empty array, and
                            // an empty array returns early.
                            if (result == StoreManager.RESULT_SUCCESSFUL
                                    && billingProducts != null) {
                                if (billingProducts.size() == 0) {
                                    return
                                }
                                // This walks the whole productList, not just this batch, so
                                // entries from earlier batches with matching ids are updated too.
                                for (item in issueManager.productList) {
                                    if (item.type != 1) {
                                        val key = item.id
                                        if (billingProducts.indexOfKey(key) >= 0) {
                                            item.addInfo(billingProducts.get(key)!!)
                                        }
                                    }
                                }
                            }
                        }
                    })
            issueManager.productList.updateFilter()

            val activity = issueManager.mActivity
            // With no activity the empty-list views are left as they were.
            activity?.runOnUiThread {
                if (issueManager.productList.data.isEmpty()) {
                    if (issueManager.mTextView != null) {
                        issueManager.mTextView?.setVisibility(View.VISIBLE)
                    }
                    issueManager.setEmptyListMessageVisibility(true)
                } else {
                    if (issueManager.mTextView != null) {
                        issueManager.mTextView?.setVisibility(View.GONE)
                    }
                    issueManager.setEmptyListMessageVisibility(false)
                }
            }

            // Folders are requested after productList is filled, because RequestFolderListener
            // builds the folder list from productList.
            issueManager.mFulfillmentBinder!!.getService().requestFolders(issueManager.mRequestFolderListener)
        }
    }

}
