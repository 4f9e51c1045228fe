// Stand-in for React Native's bridge (react-android loads native libraries that cannot run on the
// JVM). Only the members this project calls; what JS would receive stays readable here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.modules.core.DeviceEventManagerModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** What JS receives from a native method: the settled value or the rejection. */
open class Promise {
  var settled = false; private set
  var value: Any? = null; private set
  var code: String? = null; private set
  var message: String? = null; private set

  open fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  open fun reject(code: String, message: String?, error: Throwable? = null) {
    settled = true
    this.code = code
    this.message = message
  }
}

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

class WritableArray(items: Collection<Any?> = emptyList()) : ArrayList<Any?>(items), ReadableArray {
  fun pushMap(map: WritableMap?) { add(map) }
  override fun toArrayList() = ArrayList(this)
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
  fun putString(key: String, value: String?) { put(key, value) }
  fun putArray(key: String, value: WritableArray?) { put(key, value) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
  /** An array as JS hands one to a native method. */
  @JvmStatic fun fromList(list: List<Any?>) = WritableArray(list)
}

object UiThreadUtil {
  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}

open class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal var instanceActive = false
  var nativeModules: List<NativeModule> = emptyList(); internal set
  internal val activityEventListeners = mutableListOf<BaseActivityEventListener>()
  var currentActivity: Activity? = null; internal set
  /** Events emitted to JS through RCTDeviceEventEmitter, in order. */
  val emittedEvents = mutableListOf<Pair<String, Any?>>()
  /** Headless JS tasks handed to JS, in order. */
  val startedTasks = mutableListOf<HeadlessJsTaskConfig>()

  fun hasActiveReactInstance() = instanceActive

  fun <T> getJSModule(type: Class<T>): T =
    type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> emittedEvents += name to data })

  fun <T : NativeModule> getNativeModule(type: Class<T>): T? = nativeModules.filterIsInstance(type).firstOrNull()

  fun addActivityEventListener(listener: BaseActivityEventListener) { activityEventListeners += listener }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
