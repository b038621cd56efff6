/*
 * Resumes the coroutine suspended by unlockVault. A true first argument fails it with an exception
 * holding the second argument as message, and false resumes it normally. A non-Boolean first
 * argument throws ClassCastException.
 */
package com.elrilio.android.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UnlockVaultHandler(val continuation: Continuation<Unit>) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        val failed: Boolean = p1 as Boolean
        val message: String? = p2 as String?
        if (failed) {
            continuation.resumeWith(Result.failure(Exception(message)))
        } else {
            continuation.resume(Unit)
        }
    }
}
