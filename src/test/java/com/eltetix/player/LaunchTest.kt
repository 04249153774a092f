/*
 * Checks the screen the launcher opens. Screen.launch must give a LoginActivity whose mode
 * buttons, server, user and password fields and connect button are all visible, and whose texts
 * include the Arabic connect label.
 */
package com.eltetix.player

import android.view.View
import com.eltetix.player.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensTheLoginScreen() {
        val a = Screen.launch().get()
        assertTrue(a is LoginActivity)
        for (id in listOf(R.id.btnModeXtream, R.id.btnModeM3u, R.id.etServer, R.id.etUser, R.id.etPass, R.id.btnConnect))
            assertEquals(View.VISIBLE, a.findViewById<View>(id).visibility)
        val shown = Screen.texts(a.window.decorView)
        assertTrue(shown.toString(), "دخول" in shown)
    }
}
