package com.calberix.Healio

import android.app.Activity
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app the way the launcher does and prints what runs: `mvn -q test -Dtest=StartApp`.
 * Not one of the tests (its name matches none of surefire's patterns).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    val reactContext = (app as ReactApplication).reactHost!!.currentReactContext!!
    println("Application: ${app.javaClass.name}")
    println("Launcher activity: ${activity.javaClass.name} (resumed: ${!activity.isFinishing})")
    println("React component: ${root.moduleName}")
    println("Native modules: ${reactContext.nativeModules.joinToString { "${it.getName()} (${it.javaClass.name})" }}")
  }
}
