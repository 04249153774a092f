package com.eltetix.player

import android.app.Activity
import android.widget.EditText
import com.eltetix.player.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): starts the stand-ins of stubs/, points the app's settings at
 * them, starts the launcher activity in Robolectric as the system would and prints what its
 * screen shows. With -Dlogin=1 it logs in with the stand-in panel's account and prints the next
 * screen too. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val acc = Env.account()
        println("stand-in panel: server ${acc.server}  user ${acc.username}  password ${acc.password}")
        val a = Screen.launch().get()
        show(a)
        if (System.getProperty("login") == null || a !is LoginActivity) return
        a.findViewById<EditText>(R.id.etServer).setText(acc.server)
        a.findViewById<EditText>(R.id.etUser).setText(acc.username)
        a.findViewById<EditText>(R.id.etPass).setText(acc.password)
        a.findViewById<android.view.View>(R.id.btnConnect).performClick()
        Env.await { a.isFinishing || shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity ?: return show(a)
        @Suppress("UNCHECKED_CAST")
        show(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get())
    }

    private fun show(a: Activity) {
        println("== " + a.javaClass.simpleName)
        Screen.texts(a.window.decorView).forEach { println("  $it") }
    }
}
