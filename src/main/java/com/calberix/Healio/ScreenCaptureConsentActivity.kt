package com.calberix.Healio

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Invisible step that asks the user's consent to capture the screen and hands the answer to the pet. */
class ScreenCaptureConsentActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), CONSENT_REQUEST_CODE)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == CONSENT_REQUEST_CODE) DrLinaPetOverlayService.activeService?.onCaptureConsent(resultCode, data)
    finish()
  }

  companion object {
    private const val CONSENT_REQUEST_CODE = 4420
  }
}
