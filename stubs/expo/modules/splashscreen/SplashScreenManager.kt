// Stand-in for Expo's splash screen: the activity leaves its splash theme for the application's.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.setTheme(activity.applicationInfo.theme)
  }
}
