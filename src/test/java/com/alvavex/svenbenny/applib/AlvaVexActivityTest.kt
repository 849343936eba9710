package com.alvavex.svenbenny.applib

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AppHost

@RunWith(RobolectricTestRunner::class)
class AlvaVexActivityTest {

    @Test
    fun launcherStarts() {
        AppHost.install(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(AlvaVexActivity::class.java).setup()
    }
}
