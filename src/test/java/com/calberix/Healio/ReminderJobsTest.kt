/*
 * Drives the pet-goal reminder path end to end under Robolectric, through the module as JS would
 * call it. Goals go in as a JSON array, and the tests read the alarms this sets back from the
 * shadow AlarmManager. Firing an alarm, or the PET_GOAL_FIRE broadcast, reaches
 * PetGoalAlarmReceiver, whose notifications are looked up by goal id. Completes and snoozes, from
 * the module or from notification buttons, pile up in an outbox until acknowledged. The wind-down
 * tests schedule one daily alarm from a bedtime and a lead in minutes.
 */
package com.calberix.Healio

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.util.Calendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
  private val notifications get() = app.getSystemService(NotificationManager::class.java)
  /**
   * Read once per instance; every goal time is an offset from it, so expected trigger times such
   * as now + hour - 600_000 come out exact.
   */
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L

  /**
   * A fresh UUID suffix keeps goals from colliding across calls; tests pass an explicit id only
   * when the id itself is under test.
   */
  private fun goal(at: Long, line: String = "Walk the dog", id: String = "goal_${UUID.randomUUID()}") =
    JSONObject().put("id", id).put("line", line).put("at", at).put("ownerUid", "u1")

  private fun sync(vararg goals: JSONObject) = call { module().syncPetGoalAlarms(JSONArray(goals).toString(), it) }.value

  private fun act(goal: JSONObject, action: String, payload: JSONObject = JSONObject()) =
    call { module().applyPetReminderAction(goal.getString("id"), action, payload.toString(), it) }.value

  private fun outbox() = JSONArray(call { module().getPendingPetReminderActions(it) }.value as String)
    .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

  private fun fire(goal: JSONObject, stage: String) {
    app.sendBroadcast(Intent("com.example.Healio.PET_GOAL_FIRE").setClass(app, PetGoalAlarmReceiver::class.java)
      .putExtra("goalId", goal.getString("id")).putExtra("stage", stage))
    idle()
  }

  /**
   * Notifications are keyed by the id's hashCode, so this returns null when nothing was posted or
   * the post was cancelled.
   */
  private fun shown(goal: JSONObject) = shadowOf(notifications).getNotification(goal.getString("id").hashCode())

  private fun clearAlarms() = alarms().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }

  @Test
  fun syncKeepsValidRecentGoalsSetsTheirAlarmsAndHonoursTheOutbox() {
    val gone = goal(now + hour).also { sync(it); fire(it, "due") }
    val completed = goal(now + hour).also { sync(it); act(it, "complete") }
    val snoozed = goal(now + hour).also { sync(it); act(it, "snooze") }
    val long = goal(now + 2 * hour, "x".repeat(200))
    // Six goals go in: a long line, an odd id, one two days past, one an hour past, and the
    // completed and snoozed ones.
    val count = sync(long, goal(now + hour, id = "goal_XYZ"), goal(now - 2 * 24 * hour), goal(now - hour), completed, snoozed)
    // Three of the six are counted.
    assertEquals(3, count)
    val times = alarms().map { it.triggerAtTime }.sorted()
    // The long goal gets a prepare alarm ten minutes (600_000 ms) before its at and a due alarm at
    // it.
    assertEquals(listOf(now + 2 * hour - 600_000L, now + 2 * hour), times.drop(1))
    // The one earlier alarm is the snooze, timed from the outbox entry rather than the goal's own
    // at.
    assertEquals(outbox().last().getLong("at"), times[0])
    assertNull(shown(gone))
    fire(long, "due")
    // The 200-character line is cut to its first 150.
    assertEquals("x".repeat(150), shown(long).extras.getString("android.text"))
  }

  @Test
  fun firingAlarmsNotifyPrepareAndDueWithActionsButStaySilentWhenStale() {
    val upcoming = goal(now + hour).also { sync(it) }
    fireAlarm(now + hour - 600_000L)
    val prepare = shown(upcoming)
    assertEquals("A moment to prepare", prepare.extras.getString("android.title"))
    assertEquals("In 10 minutes · Walk the dog", prepare.extras.getString("android.text"))
    assertEquals(listOf("Done", "Snooze 10 min"), prepare.actions.map { it.title.toString() })
    assertTrue(shadowOf(notifications).getNotification(7710).flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0)
    fireAlarm(now + hour)
    assertEquals("Your reminder is due", shown(upcoming).extras.getString("android.title"))

    // One minute past its time, the goal shows nothing on prepare, and nothing on due once
    // completed.
    val late = goal(now - 60_000L).also { sync(it) }
    fire(late, "prepare")
    assertNull(shown(late))
    act(late, "complete")
    fire(late, "due")
    assertNull(shown(late))
  }

  @Test
  fun notificationButtonsAndTheModuleQueueActionsAndStartTheSync() {
    val first = goal(now + hour).also { sync(it); fireAlarm(now + hour) }
    // Index 1 is "Snooze 10 min" by the order asserted earlier; it clears the notice, starts the
    // sync service under a wake lock, and queues one action.
    shown(first).actions[1].actionIntent.send()
    idle()
    assertNull(shown(first))
    assertEquals(ReminderSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    val snooze = outbox().single()
    assertEquals("snooze", snooze.getString("action"))
    assertTrue(alarms().any { it.triggerAtTime == snooze.getLong("at") && it.triggerAtTime >= now + 600_000L })

    val unknown = goal(now + hour)
    // An empty ownerUid fails, a full payload succeeds once, a repeat fails, as do an unknown goal
    // id and an unknown action.
    assertEquals(false, act(unknown, "complete", JSONObject(unknown.toString()).put("ownerUid", "")))
    assertEquals(true, act(unknown, "complete", unknown))
    assertEquals(false, act(unknown, "complete", unknown))
    assertEquals(false, act(goal(now, id = "goal_nope"), "complete", unknown))
    assertEquals(false, act(first, "dismiss"))
    assertEquals(listOf("snooze", "complete"), outbox().map { it.getString("action") })

    // Acknowledging by actionId drops only that entry; the complete stays queued.
    call { module().acknowledgePetReminderActions(JSONArray().put(snooze.getString("actionId")).toString(), it) }
    assertEquals(listOf(unknown.getString("id")), outbox().map { it.getString("goalId") })
  }

  @Test
  fun bootAndClockChangesRestoreTheAlarms() {
    sync(goal(now + hour))
    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
      clearAlarms()
      app.sendBroadcast(Intent(action).setPackage(app.packageName))
      idle()
      // One future goal restores two alarms, prepare and due; the action names the failing case.
      assertEquals(action, 2, alarms().size)
    }
  }

  private fun nextAt(hourOfDay: Int, minute: Int) = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, hourOfDay)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    // Strictly after now: a time already passed today rolls to tomorrow.
    if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
  }.timeInMillis

  private fun sleep(enabled: Boolean, bedtime: String) = call { module().syncPetSleepSchedule(enabled, bedtime, 30.0, it) }.value

  @Test
  fun windDownIsScheduledFiresAndComesBackAfterBoot() {
    assertEquals(true, sleep(true, "22:30"))
    // A 30-minute lead before 22:30 puts the alarm at 22:00.
    val at = nextAt(22, 0)
    assertEquals(listOf(at), alarms().map { it.triggerAtTime })
    fireAlarm(at)
    val notice = shadowOf(notifications).allNotifications.single { it.extras.getString("android.title") == "Time to wind down" }
    assertTrue(notice.extras.getString("android.text")!!.contains("22:30"))
    assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    // Firing re-arms the alarm exactly a day later.
    assertEquals(listOf(at + 24 * hour), alarms().map { it.triggerAtTime })
    clearAlarms()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    idle()
    // The clock has not moved, so after boot the next 22:00 is still at.
    assertEquals(listOf(at), alarms().map { it.triggerAtTime })
  }

  @Test
  fun windDownIsCancelledWhenOffOrTheBedtimeIsInvalid() {
    for ((enabled, bedtime) in listOf(false to "22:30", true to "25:99", true to "")) {
      // Re-enabling first leaves one alarm, at 06:45 for 07:15, so each case has something to
      // cancel.
      assertEquals(true, sleep(true, "07:15"))
      assertEquals(listOf(nextAt(6, 45)), alarms().map { it.triggerAtTime })
      // Off, out of range, or empty all return false and leave no alarm.
      assertEquals(false, sleep(enabled, bedtime))
      assertTrue(alarms().isEmpty())
    }
  }
}
