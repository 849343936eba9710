package com.alvavex.fulfillmentkit.model

data class Folders(val foldersData: List<Folder>?)

/**
 * A named group of issues; its name is what a list shows.
 */
data class Folder(val id: Long, val name: String?, val issue_ids: List<Long>?) {
    override fun toString() = name ?: ""
}
