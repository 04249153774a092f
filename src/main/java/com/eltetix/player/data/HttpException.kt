/*
 * Carries an HTTP status code and response body as an IOException.
 */
package com.eltetix.player.data

import java.io.IOException

class HttpException(
    val code: Int,
    val body: String
) : IOException("HTTP $code")
