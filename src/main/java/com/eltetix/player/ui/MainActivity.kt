/*
 * Home screen. Callers open it with the "fresh" extra after a login and with "restore" after an
 * account switch.
 */
package com.eltetix.player.ui

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
