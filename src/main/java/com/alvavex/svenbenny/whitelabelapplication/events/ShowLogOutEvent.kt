package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * Posted once a user has signed in: show is 1 to show the log-out option.
 */
class ShowLogOutEvent {
    private var show = 0

    fun setShow(show: Int) {
        this.show = show
    }

    fun getShow() = show
}
