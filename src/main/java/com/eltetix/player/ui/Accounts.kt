/*
 * Groups account actions used from several screens: sorted listing, switching with rollback, a
 * picker dialog and renaming. Accounts are compared by Store.key. The current account is the live
 * Repo account or, if there is none, the persisted last account. A switch stops playback, resets
 * Repo and connects; only a successful connection saves the account and calls back.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.eltetix.player.data.Account
import com.eltetix.player.data.Net
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store

/**
 * Shared account handling: connect-with-rollback switching, a subscription picker
 * and renaming.
 */
object Accounts {

    /** Subscriptions ordered by display name. */
    fun sorted(ctx: Context): List<Account> = Store.accounts(ctx).sortedBy { it.displayName() }

    private fun currentKey(ctx: Context): String? {
        // The live Repo account first; otherwise the persisted last account.
        return (Repo.account?.let { Store.key(it) })
            ?: Store.lastAccount(ctx)?.let { Store.key(it) }
    }

    /** Stop every playing stream before an account switch. */
    fun stopStreams() {
        PlayerActivity.stopAll()
    }

    /**
     * Connect to [acc] with rollback: the old session is torn down, and if the new one
     * fails the previous account is reconnected. Runs [onDone] only on success.
     */
    fun switchTo(activity: Activity, acc: Account, onDone: () -> Unit) {
        // Captured before Repo.reset so the old account can be reconnected if the new connection
        // fails.
        val previous = Repo.account
        stopStreams()
        Repo.reset()
        Toast.makeText(activity, "بفتح ${acc.displayName()}", Toast.LENGTH_SHORT).show()
        Repo.connect(acc) { err ->
            if (err != null) {
                Toast.makeText(activity, Net.readableError(err), Toast.LENGTH_LONG).show()
                // The rollback reconnect has an empty callback. The failed account is never saved,
                // so the stored last account stays the same.
                if (previous != null) Repo.connect(previous) { }
            } else {
                Store.saveAccount(activity, acc)
                Toast.makeText(activity, "اتفتح ${acc.displayName()}", Toast.LENGTH_SHORT).show()
                onDone()
            }
        }
    }

    /** Subscription picker: tap to switch, tap the active one to rename. */
    fun picker(activity: Activity, onSwitched: () -> Unit) {
        val ctx = activity
        val accounts = sorted(ctx)
        val current = currentKey(ctx)
        // Labels line up with accounts by index. After them come the add entry and, only when
        // there is a current key, the rename entry.
        val labels = ArrayList<CharSequence>()
        for (a in accounts) {
            val active = Store.key(a) == current
            labels.add((if (active) "✓  " else "") + a.displayName())
        }
        labels.add("+  إضافة اشتراك جديد")
        if (current != null) labels.add("✏️  تغيير اسم الاشتراك الحالي")
        val d = AlertDialog.Builder(ctx)
            .setTitle("اشتراكاتك (${accounts.size})")
            .setItems(labels.toTypedArray()) { di, i ->
                di.dismiss()
                // The index maps back to the label layout. With 3 accounts and a current one, 0–2
                // are accounts, 3 opens LoginActivity and 4 renames the current account; if no
                // account matches the current key, that entry does nothing.
                when {
                    i < accounts.size -> {
                        val a = accounts[i]
                        // Tapping the active account opens rename instead of reconnecting it.
                        if (Store.key(a) == current) rename(activity, a, onSwitched)
                        else switchTo(activity, a, onSwitched)
                    }
                    i == accounts.size -> activity.startActivity(Intent(activity, LoginActivity::class.java))
                    else -> accounts.firstOrNull { Store.key(it) == current }
                        ?.let { rename(activity, it, onSwitched) }
                }
            }
            .setNegativeButton("قفل", null).show()
        TvFocus.dialog(d)
    }

    /** Rename a subscription; updates the live session label when it is current. */
    fun rename(activity: Activity, acc: Account, onSwitched: () -> Unit) {
        val ctx = activity
        val input = EditText(ctx)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // Pre-fills the stored label, or the display name when the label is blank, and puts the
        // cursor at the end.
        input.setText(acc.label.ifBlank { acc.displayName() })
        input.setSelection(input.text.length)
        val d = AlertDialog.Builder(ctx)
            .setTitle("اسم الاشتراك")
            .setView(input)
            .setPositiveButton("حفظ") { _, _ ->
                val name = input.text.toString().trim()
                // Blank or whitespace-only input saves nothing and skips the callback.
                if (name.isNotEmpty()) {
                    Store.renameAccount(activity, acc, name)
                    // The live session label changes only when the renamed account is the one Repo
                    // currently holds.
                    if (Repo.account?.let { Store.key(it) } == Store.key(acc)) Repo.rename(name)
                    onSwitched()
                }
            }
            .setNegativeButton("إلغاء", null).show()
        TvFocus.dialog(d)
    }
}
