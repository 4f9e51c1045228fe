package com.calberix.Healio

import android.app.Activity
import android.app.AppOpsManager
import android.app.DatePickerDialog
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ShortcutManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
  private val notifications get() = app.getSystemService(NotificationManager::class.java)

  private fun map(method: (Promise) -> Unit) = call(method).value as Map<*, *>

  private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun deliveryStatusReportsEachFlagAndExactAlarmsOpenSettings() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(mapOf("exactAlarms" to true, "notifications" to true, "overlay" to false), map(module()::getPetReminderDeliveryStatus))
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    shadowOf(notifications).setNotificationsEnabled(false)
    assertEquals(mapOf("exactAlarms" to false, "notifications" to false, "overlay" to false), map(module()::getPetReminderDeliveryStatus))
    assertEquals(true, call(module()::requestPetExactAlarms).value)
    val settings = nextActivity()!!
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
  }

  @Test
  fun pickPetGoalTimeResolvesTheChosenMinuteOrRejectsACancel() {
    assertEquals("NO_ACTIVITY", call(module()::pickPetGoalTime).code)
    openMain()
    fun dialog() = ShadowDialog.getLatestDialog()
    fun press(dialog: Dialog) = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
    val picked = call(module()::pickPetGoalTime)
    press((dialog() as DatePickerDialog).apply { updateDate(2027, 2, 14) })
    press((dialog() as TimePickerDialog).apply { updateTime(9, 45) })
    assertEquals(Calendar.getInstance().apply { set(2027, 2, 14, 9, 45, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis.toDouble(), picked.value)

    fun cancelled(steps: Int): String? {
      val promise = call(module()::pickPetGoalTime)
      repeat(steps - 1) { press(dialog()) }
      dialog().cancel()
      idle()
      return promise.code
    }
    assertEquals("GOAL_DATE_CANCELLED", cancelled(1))
    assertEquals("GOAL_TIME_CANCELLED", cancelled(2))
  }

  @Test
  fun assistantRoleStatusAndChooserResultThroughTheHost() {
    val roles = shadowOf(app.getSystemService(RoleManager::class.java))
    assertEquals("ASSISTANT_UNAVAILABLE", call(module()::requestAssistantRole).code)
    roles.addAvailableRole(RoleManager.ROLE_ASSISTANT)
    assertEquals(mapOf("available" to true, "selected" to false), map(module()::getAssistantRoleStatus))
    assertEquals("NO_ACTIVITY", call(module()::requestAssistantRole).code)
    val activity = openMain()
    val request = call(module()::requestAssistantRole)
    assertEquals("ALREADY_OPEN", call(module()::requestAssistantRole).code)
    val chooser = shadowOf(activity).nextStartedActivityForResult
    roles.addHeldRole(RoleManager.ROLE_ASSISTANT)
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
    assertEquals(mapOf("available" to true, "selected" to true), request.value)
    assertEquals(mapOf("available" to true, "selected" to true), map(module()::requestAssistantRole))
  }

  @Test
  fun companionBubbleIsShownWithChannelShortcutAndAvatarThenDismissed() {
    assertEquals(true, map(module()::getStatus)["supported"])
    assertEquals(true, call { module().showBubble(Arguments.fromList(listOf("voice")), "ready_only", "kito", it) }.value)
    assertTrue(notifications.getNotificationChannel("drlina_companion").canBubble())
    assertEquals(listOf("drlina_companion"), app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.map { it.id })
    val bubble = shadowOf(notifications).getNotification(4417)
    assertEquals("DrLina is ready", bubble.extras.getString("android.text"))
    assertEquals(R.drawable.ic_companion_kito, bubble.bubbleMetadata!!.icon!!.resId)
    val panel = shadowOf(bubble.bubbleMetadata!!.intent).savedIntent
    assertEquals(CompanionBubbleActivity::class.java.name, panel.component!!.className)
    assertEquals(listOf("voice"), panel.getStringArrayExtra(CompanionBubbleActivity.EXTRA_ACTIONS)!!.toList())
    call { module().showBubble(Arguments.fromList(emptyList()), "hide_details", "unknown", it) }
    assertEquals("Companion is ready when you are.", shadowOf(notifications).getNotification(4417).extras.getString("android.text"))
    assertEquals(R.drawable.ic_companion_arrow, shadowOf(notifications).getNotification(4417).bubbleMetadata!!.icon!!.resId)
    call(module()::dismissBubble)
    assertNull(shadowOf(notifications).getNotification(4417))
    shadowOf(notifications).setNotificationsEnabled(false)
    assertEquals("NOTIFICATIONS_DISABLED", call { module().showBubble(Arguments.fromList(emptyList()), "", "kito", it) }.code)
  }

  @Test
  fun overlayPermissionIsReportedRequestedAndRequiredForThePet() {
    assertEquals(mapOf("allowed" to false, "running" to false), map(module()::getOverlayStatus))
    assertEquals(false, call(module()::requestOverlayPermission).value)
    val settings = nextActivity()!!
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    val empty = Arguments.fromList(emptyList())
    assertEquals("OVERLAY_PERMISSION", call { module().showPetOverlay(empty, "kito", "", "", empty, "", "", it) }.code)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call(module()::requestOverlayPermission).value)
    assertNull(nextActivity())
  }

  @Test
  fun focusGuardKeepsThreeValidDistinctPackagesAndClampsTheLimit() {
    val prefs = app.getSharedPreferences("drlina_pet_focus", Context.MODE_PRIVATE)
    fun save(packages: List<String>, limit: Double) = call { module().syncPetFocusGuard(true, Arguments.fromList(packages), limit, it) }.value
    assertEquals(true, save(listOf("com.a.b", "com.a.b", "x", "bad name", "org.c.d", "net.e.f", "io.g.h"), 1000.0))
    assertEquals(listOf("com.a.b,org.c.d,net.e.f", 720, true), listOf(prefs.getString("packages", null), prefs.getInt("limit", 0), prefs.getBoolean("enabled", false)))
    save(listOf("9lives"), 0.0)
    assertEquals(listOf("", 5, false), listOf(prefs.getString("packages", null), prefs.getInt("limit", 0), prefs.getBoolean("enabled", true)))
  }

  @Test
  fun usageAccessIsReportedRequestedAndTodaysAppsListedByMinutes() {
    usageAccess(AppOpsManager.MODE_DEFAULT)
    assertEquals(false, map(module()::getPetUsageAccessStatus)["granted"])
    assertEquals("USAGE_ACCESS_REQUIRED", call(module()::getPetUsageToday).code)
    assertEquals(false, call(module()::requestPetUsageAccess).value)
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity()!!.action)
    usageAccess()
    noonHere()
    usedToday("com.example.notes", 30)
    usedToday("com.example.video", 90)
    usedToday(app.packageName, 50)
    // Open from 23:40 yesterday to 00:20: a second daily bucket for notes, of which 20 minutes are today's.
    usedToday("com.example.notes", 40, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 20 * 60_000L)
    assertEquals(true, map(module()::getPetUsageAccessStatus)["granted"])
    val today = map(module()::getPetUsageToday)
    assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), today["date"])
    assertEquals(listOf("com.example.video" to 90, "com.example.notes" to 50), (today["apps"] as List<*>).map { (it as Map<*, *>)["packageName"] to it["minutes"] })
  }
}
