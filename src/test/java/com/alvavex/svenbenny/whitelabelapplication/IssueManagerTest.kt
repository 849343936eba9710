package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.billingmanager.BillingProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AppHost
import java.io.File
import store.BillingStore

@RunWith(RobolectricTestRunner::class)
class IssueManagerTest {
    private val backend = TestApp.backend()
    private lateinit var manager: IssueManager

    @Before
    fun start() {
        val activity = TestApp.start()
        manager = IssueManager.getInstance()
        // The folder list arrives from the backend after start returns, so tests would otherwise
        // see it empty.
        AppHost.runUntil { manager.folderList.count > 0 }
        // IssueManager is a singleton, so this checks it points at the activity this test started.
        assertEquals(activity, manager.mActivity)
    }

    @After
    fun stop() = backend.stop()

    private fun load(role: String) {
        // Clearing first leaves only what the new role's library brings in the product list.
        manager.clearProducts()
        manager.updateProductListWithRole(role)
        AppHost.runUntil { manager.folderList.count > 0 }
    }

    @Test
    fun libraryOfARoleEndsInTheProductList() {
        load("Guest")
        // A Guest library is expected to show the message view, hide the list and hold one
        // disabled entry.
        assertEquals(View.VISIBLE, manager.mTextView.visibility)
        assertEquals(View.GONE, manager.mListView.visibility)
        assertTrue(manager.productList.single().isDisabled)

        load("DIR")
        assertEquals(View.GONE, manager.mTextView.visibility)
        // DIR's library holds issues 101 to 104; only 101, 102 and 104 are entitled, and 101 is
        // expected first.
        assertEquals(listOf(104L, 103L, 102L, 101L).sorted(), manager.productList.data.map { it.id }.sorted())
        assertEquals(listOf(101L, 102L, 104L), manager.productList.data.filter { it.isEntitled }.map { it.id }.sorted())
        assertEquals(101L, manager.productList.data.first().id)
    }

    @Test
    fun emptyLibraryShowsTheMessage() {
        load("Empty")
        // The message may only show once the empty load has finished, so this waits for it instead
        // of reading it at once.
        assertTrue(AppHost.runUntil { manager.mTextView.visibility == View.VISIBLE })
        assertEquals(View.GONE, manager.mListView.visibility)
    }

    @Test
    fun reloadKeepsTheDownloadedIssues() {
        // A folder 104 with an index.html in the issues directory stands for a downloaded issue,
        // which the folder list is expected to label "104 ✓" after the reload.
        File(manager.getIssuesDir(), "104/index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>")
        load("Public")
        assertTrue((0 until manager.folderList.count).any { manager.folderList.getItem(it).toString() == "104 \u2713" })
    }

    @Test
    fun batchRules() {
        BillingStore.setProduct(BillingProduct("issue.march", "0.99", true))
        BillingStore.setProduct(BillingProduct("issue.april", "1.99", true))
        manager.clearProducts()
        // Sets the bound service's library by hand, so entitlement comes from these three ids and
        // not from the backend.
        manager.mFulfillmentBinder.getService().mLibrary = Library(listOf(101, 102, 104), emptyList(), emptyList())
        val issues = listOf(Issue(101, "March", 1, "issue.march", null, 0), Issue(102, "April", 0, "issue.april", null, 0),
            Issue(104, "July", 0, "", null, 0))
        // The assertions read productList right after run(), so they expect the batch to fill it
        // on this thread.
        IssueBatchRunnable(IssueManager.IssueLoadTask(manager, null), issues).run()
        val products = manager.productList.associateBy { it.id }
        // 101 is expected to end without a price although a billing product exists for it. 102
        // takes its billing price 1.99 and is entitled. 104, with an empty product id, is kept out
        // of the grid, so the data holds only 101 and 102.
        assertNull(products[101]!!.price)
        assertEquals("1.99", products[102]!!.price)
        assertTrue(products[102]!!.isEntitled)
        assertFalse(products[104]!!.isDisplayInIssuesGridView)
        assertEquals(listOf(101L, 102L), manager.productList.data.map { it.id })

        manager.clearProducts()
        // With the fulfillment service marked unbound, the same batch is expected to add nothing.
        manager.isFulfillmentServiceBound = false
        IssueBatchRunnable(IssueManager.IssueLoadTask(manager, null), issues).run()
        assertFalse(manager.productList.iterator().hasNext())
    }

    @Test
    fun productInfoComparatorOrder() {
        fun info(id: Long, type: Int, date: String?, position: Int) =
            ProductInfo(null).apply { this.id = id; this.type = type; releaseDate = date; this.position = position }
        val order = listOf(info(5, -1, null, 0), info(7, -1, "2026-01-01", 0), info(3, 1, "2026-01-01", 0),
            info(4, 0, null, 0), info(1, 0, "2026-01-01", 1), info(2, 0, "2026-02-01", 0))
        // Set before the first sort; the offline check below changes the order through the app's
        // ConnectivityManager.
        AlvaVexActivity.mContext = TestApp.app
        // Sorting the reversed list checks the comparator and not the input order. Expected first
        // are 5 and 7 (type -1, the undated one before the dated one), then 3 (type 1), then 4, 1,
        // 2 (type 0, undated first).
        assertEquals(listOf(5L, 7L, 3L, 4L, 1L, 2L), order.reversed().sortedWith(ProductInfoComparator()).map { it.id })
        val connectivity = TestApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the two type-0 entries are expected the other way round, 2
        // before 1.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf(2L, 1L), order.takeLast(2).sortedWith(ProductInfoComparator()).map { it.id })

        // the downloaded issues' order: type 1 first, then by type and id, whatever the order given
        val local = listOf(info(4, 0, null, 0), info(2, -1, null, 0), info(3, 1, null, 0), info(1, -1, null, 0))
        for (list in listOf(local, local.reversed())) {
            assertEquals(listOf(3L, 1L, 2L, 4L), list.sortedWith(ProductListComparator).map { it.id })
        }
    }
}
