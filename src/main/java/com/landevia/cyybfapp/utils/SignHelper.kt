package com.landevia.cyybfapp.utils

import java.security.MessageDigest

/** Request signatures: the lowercase hex MD5 of the signed text. */
object SignHelper {
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
