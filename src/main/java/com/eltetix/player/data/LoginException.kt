/*
 * Exception type that carries only a message.
 */
package com.eltetix.player.data

class LoginException(message: String) : Exception(message)
