package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * Posted when the sign-in is skipped: remove is 1 to remove the log-out option.
 */
class RemoveLogOutEvent {
    private var remove = 0

    fun setRemove(remove: Int) {
        this.remove = remove
    }

    fun getRemove() = remove
}
