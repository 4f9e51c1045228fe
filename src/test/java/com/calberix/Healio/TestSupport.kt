package com.calberix.Healio

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.ZoneOffset
import java.util.TimeZone

/** Does JS's part: the module as MainApplication's host creates it, called with a Promise. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun reactContext() = (app as ReactApplication).reactHost!!.apply { start() }.currentReactContext!!

fun module() = reactContext().getNativeModule(DrLinaCompanionModule::class.java)!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun call(method: (Promise) -> Unit) = Promise().also { method(it); idle() }

/** Delivers the service start that the app just asked Android for. */
fun <T : android.app.Service> startedService(type: Class<T>): ServiceController<T> {
  val intent = shadowOf(app).nextStartedService
  check(intent.component?.className == type.name) { "started: $intent" }
  return Robolectric.buildService(type, intent).create().startCommand(0, 1)
}

/** Turns the floating pet on through the module, as JS does, and starts its service. */
fun showPet(avatar: String = "kito", lines: List<String> = emptyList(), date: String = "", actions: List<String> = emptyList()): ServiceController<DrLinaPetOverlayService> {
  ShadowSettings.setCanDrawOverlays(true)
  call { module().showPetOverlay(com.facebook.react.bridge.Arguments.fromList(actions), avatar, "formal", "hat", com.facebook.react.bridge.Arguments.fromList(lines), "Sam", date, it) }
  return startedService(DrLinaPetOverlayService::class.java)
}

fun overlayViews(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

fun <T : View> viewsOf(root: View, type: Class<T>): List<T> =
  if (root.visibility != View.VISIBLE) emptyList()
  else (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
    ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewsOf(group.getChildAt(it), type) } } ?: emptyList())

fun texts(root: View) = viewsOf(root, TextView::class.java).map { it.text.toString() }

fun click(root: View, text: String) = viewsOf(root, TextView::class.java).first { it.text == text }.performClick().also { idle() }

fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

fun usageAccess(mode: Int = android.app.AppOpsManager.MODE_ALLOWED) = shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
  .setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

/** Makes the local time about noon, so that hours of usage before now fall within today. */
fun noonHere() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((720 - System.currentTimeMillis() / 60_000 % 1440).toInt() * 60)))

/** Records [minutes] in the foreground from [from] as the system does: resume and pause events, and a daily bucket. */
fun usedToday(packageName: String, minutes: Long, from: Long = System.currentTimeMillis() - minutes * 60_000L - 1) {
  val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
  usage.addEvent(packageName, from, UsageEvents.Event.ACTIVITY_RESUMED)
  usage.addEvent(packageName, from + minutes * 60_000L, UsageEvents.Event.ACTIVITY_PAUSED)
  usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
    .setFirstTimeStamp(from).setLastTimeStamp(from + minutes * 60_000L).setTotalTimeInForeground(minutes * 60_000L).build())
}

fun alarms() = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms

/** Fires the alarm set for that moment, as AlarmManager does. */
fun fireAlarm(at: Long) {
  alarms().first { it.triggerAtTime == at }.operation!!.send()
  idle()
}
