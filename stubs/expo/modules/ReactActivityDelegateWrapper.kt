// Stand-in for Expo's delegate wrapper: forwards to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Unlike Expo's wrapper, this stub ignores isNewArchitectureEnabled and only forwards calls,
 * notifying no lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun getLaunchOptions() = delegate.getLaunchOptions()
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}
