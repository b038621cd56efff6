/*
 * Timer task that empties the system clipboard: on API 28 and later it clears the primary clip,
 * and on older versions it replaces it with empty text under clipLabel.
 */
package com.elrilio.android.sdk

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build

import java.util.TimerTask

class ClipboardClearTask(val manager: ClipboardManager, val clipLabel: String) : TimerTask() {
    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.clearPrimaryClip()
        } else {
            manager.setPrimaryClip(ClipData.newPlainText(clipLabel, ""))
        }
    }
}
