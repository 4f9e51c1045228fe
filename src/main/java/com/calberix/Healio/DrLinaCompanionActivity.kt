/*
 * Hosts a React Native component in a bottom-anchored, nearly full-width panel window that closes
 * on an outside tap or on Back. The companion object keeps a weak reference to the newest
 * instance, so opening another panel closes the previous one, and onDestroy clears that reference
 * only if it still points here. Panel height follows the initialAction extra and is recomputed on
 * configuration changes. Every intent extra reaches the component as launch options, and each
 * instance holds a random owner id used to release the overlay microphone when it is destroyed.
 */
package com.calberix.Healio

import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.roundToInt

class DrLinaCompanionActivity : ReactActivity() {
  companion object {
    var active: WeakReference<DrLinaCompanionActivity>? = null
  }

  val microphoneOwner: String = UUID.randomUUID().toString()

  override fun getMainComponentName(): String = "DrLinaCompanionOverlay"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {
        override fun getLaunchOptions(): Bundle = intent.extras ?: Bundle()
      })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The older instance is finished before this one registers, so a previous panel closes when a
    // new one opens.
    active?.get()?.takeIf { it !== this }?.finish()
    active = WeakReference(this)
    // Passing null drops any saved state, so a recreated panel starts fresh.
    super.onCreate(null)
    window.apply {
      setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
      clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
      clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    resizePanel()
    setFinishOnTouchOutside(true)
  }

  private fun resizePanel() {
    val metrics = resources.displayMetrics
    val action = intent.getStringExtra("initialAction")
    val baseHeight = when (action) {
      "screenshot" -> dp(metrics, 700)
      "voice", "pet" -> dp(metrics, 560)
      else -> dp(metrics, 480)
    }
    val width = (metrics.widthPixels - dp(metrics, 24)).coerceAtLeast(1)
    // Example at density 2 on a 1080x2000 screen: screenshot wants 1400 px, the cap is
    // 2000-160=1840 and the floor is 400, so the height is 1400, and the width is 1080-48=1032.
    // The floor is applied last, so on very short screens 200dp wins over the cap.
    val height = baseHeight
      .coerceAtMost(metrics.heightPixels - dp(metrics, 80))
      .coerceAtLeast(dp(metrics, 200))
    window.setLayout(width, height)
  }

  private fun dp(metrics: DisplayMetrics, value: Int): Int =
    (value * metrics.density).roundToInt()

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    resizePanel()
  }

  override fun invokeDefaultOnBackPressed() {
    finish()
  }

  override fun onDestroy() {
    DrLinaPetOverlayService.activeService?.releaseOverlayMicrophone(microphoneOwner)
    if (active?.get() === this) active = null
    super.onDestroy()
  }
}
