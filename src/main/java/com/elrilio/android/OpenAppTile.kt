/*
 * Quick Settings tile that opens the main activity in a new task and collapses the panel when
 * tapped.
 */
package com.elrilio.android

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

@TargetApi(Build.VERSION_CODES.N)
class OpenAppTile : TileService() {
    override fun onClick() {
        super.onClick()
        val intentToRun = Intent(applicationContext, MainActivity::class.java)
        intentToRun.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityAndCollapse(intentToRun)
    }

    override fun onStartListening() {
        // The tile is set active each time the panel starts listening to it.
        qsTile.state = Tile.STATE_ACTIVE
        qsTile.updateTile()
        super.onStartListening()
    }
}
