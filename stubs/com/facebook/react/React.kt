// Stand-in for React Native's host classes (react-android loads native libraries that cannot run
// on the JVM). The host creates each package's native modules when it starts, as the real one does
// when JS starts; there is no JS, so the root view only names the component and its initial props.
package com.facebook.react

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig

interface ReactApplication {
  val reactHost: ReactHost?
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null; private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    reactContext.instanceActive = true
    currentReactContext = reactContext
  }

  fun onHostResume(activity: Activity?) {
    start()
    currentReactContext?.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity?) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.activityEventListeners?.toList()?.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}

/** The surface JS would render into: which component runs, with which initial props. */
class ReactRootView(context: Context, val moduleName: String?, val appProperties: Bundle?) : FrameLayout(context)

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun getLaunchOptions(): Bundle? = null

  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(ReactRootView(activity, mainComponentName, getLaunchOptions()))
    reactHost?.start()
  }

  open fun onResume() { reactHost?.onHostResume(activity) }

  open fun onDestroy() { reactHost?.onHostDestroy(activity) }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactHost?.onActivityResult(activity, requestCode, resultCode, data)
  }
}

/** Hands its task to the host's context (starting the host if needed), then stops. */
abstract class HeadlessJsTaskService : Service() {
  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { task ->
      val host = (application as ReactApplication).reactHost
      host?.start()
      host?.currentReactContext?.startedTasks?.add(task)
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    wakeLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      wakeLock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.name)
        .apply { setReferenceCounted(false); acquire() }
    }
  }
}
