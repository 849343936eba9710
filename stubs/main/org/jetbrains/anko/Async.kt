/*
 * Stand-in for Anko's doAsync (the library is no longer served): runs the block off the main
 * thread, on a shared pool. What the block throws is printed and goes no further.
 */
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val pool = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<*> = pool.submit {
    try {
        task()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
