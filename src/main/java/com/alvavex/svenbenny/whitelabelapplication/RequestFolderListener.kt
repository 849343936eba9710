/*
 * Takes the folder result from the fulfillment service and, once IssueManager is initialized,
 * stores it and rebuilds folderList from productList and the folder data.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders

class RequestFolderListener internal constructor(private val manager: IssueManager) : Listeners.FoldersRequestListener {

    override fun onResult(result: Folders?) {
        // Results that arrive before init are dropped, not stored.
        if (!manager.isInitialized) {
            return
        }
        result?.apply {
            manager.foldersData = foldersData
            // With no library the folder data is still stored, but the list is not rebuilt.
            if (manager.mFulfillmentBinder!!.getService().mLibrary != null) {
                manager.folderList.clear()
                manager.folderList.addAll(manager.folderAllData(manager.productList, manager.foldersData))
                manager.folderList.notifyDataSetChanged()
            }
        }
    }
}
