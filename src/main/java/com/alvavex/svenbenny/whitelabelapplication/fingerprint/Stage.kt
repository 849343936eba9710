package com.alvavex.svenbenny.whitelabelapplication.fingerprint

/**
 * What the fingerprint dialog asks for.
 */
enum class Stage {
    FINGERPRINT
}
