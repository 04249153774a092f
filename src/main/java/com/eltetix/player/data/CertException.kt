package com.eltetix.player.data

import java.io.IOException

/**
 * Raised when an https:// server presents a certificate that isn't trusted.
 * Distinct from a normal connection error so callers can tell the two apart.
 */
class CertException(val host: String) :
    IOException("شهادة الأمان للسيرفر $host مش موثوقة")
