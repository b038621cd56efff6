/*
 * Shows a live back-camera preview, asking for the camera permission first if it has not been
 * granted. onCreate either starts the camera at once or requests the permission. The permission
 * result then either starts the camera or shows a toast. startCamera waits for the camera provider
 * asynchronously and binds the preview to this activity's lifecycle on the main thread. Pressing
 * Up finishes the activity with RESULT_OK and a result intent.
 */
package com.elrilio.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pandasecurity.passwords.R
import com.pandasecurity.passwords.databinding.CameraScanActivityBinding

class QrCodeScannerActivity : AppCompatActivity() {
	lateinit var binding: CameraScanActivityBinding

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		binding = CameraScanActivityBinding.inflate(layoutInflater).also {
			setContentView(it.root)
		}

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startCamera()
		} else {
			// Request code 1 must match the check in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		// An empty grantResults, which Android delivers when the request is interrupted, falls
		// through to the toast branch.
		if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startCamera()
		} else {
			Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()

		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	fun startCamera() {
		val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

		// Binds the camera preview once the provider is available
		cameraProviderFuture.addListener({
			val cameraProvider = cameraProviderFuture.get()
			val preview = Preview.Builder().build().also {
				it.setSurfaceProvider(binding.cameraView.surfaceProvider)
			}
			// Clears earlier bindings so that a repeated call rebinds the preview instead of
			// adding to it.
			cameraProvider.unbindAll()
			cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
		}, ContextCompat.getMainExecutor(this))
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			val returnIntent = Intent()
			returnIntent.data = Uri.parse("")
			setResult(RESULT_OK, returnIntent)
			finish()
		}
		return super.onOptionsItemSelected(item)
	}
}
