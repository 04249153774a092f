package com.eltetix.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): starts the app's launcher activity in Robolectric, as the
 * system would, and prints what its screen shows. Not a test: surefire runs it only when asked
 * with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val a = Screen.launch().get()
        println("== " + a.javaClass.simpleName)
        Screen.texts(a.window.decorView).forEach { println("  $it") }
    }
}
