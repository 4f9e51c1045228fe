/*
 * Keeps goal reminders and a nightly wind-down alert on the alarm clock. The goal list and a queue
 * of user actions are stored as JSON arrays in shared preferences. sync rebuilds the list from the
 * app's JSON and arms two alarms per goal: a prepare alarm ten minutes early and a due alarm. When
 * an alarm fires, onReceive posts a grouped notification whose Done and Snooze buttons come back
 * here as actions. applyAction queues each choice in the outbox, which pendingActions exposes and
 * acknowledge clears.
 */
package com.calberix.Healio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.facebook.react.HeadlessJsTaskService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.UUID

class PetGoalAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Reboots clear alarms, and the wind-down time is taken from the local clock, so these
    // broadcasts re-arm everything from storage.
    if (intent.action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
      restore(context)
      // The overlay is restarted only after boot, only with overlay permission and the pet
      // switched on; any start failure is ignored.
      if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
          Settings.canDrawOverlays(context) &&
          context.getSharedPreferences("drlina_floating_pet", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
        try {
          val service = Intent(context, DrLinaPetOverlayService::class.java)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service) else context.startService(service)
        } catch (_: Throwable) {}
      }
      return
    }
    if (intent.action == SLEEP) {
      notifySleep(context)
      // The next wind-down comes after the one that fired, even if the clock still reads earlier.
      scheduleSleep(context, intent.getLongExtra("at", 0L))
      return
    }
    // Boot, time changes and the wind-down are handled above because they carry no goalId.
    val goalId = intent.getStringExtra("goalId") ?: return
    if (intent.action == ACTION) {
      applyAction(context, goalId, intent.getStringExtra("choice").orEmpty())
      return
    }
    if (intent.action != FIRE) return
    // Only a goal still stored and still marked scheduled fires, so a stale alarm for a completed
    // or removed goal is dropped.
    val goal = items(read(context, KEY)).firstOrNull { it.optString("id") == goalId && it.optString("status", "scheduled") == "scheduled" } ?: return
    val prepare = intent.getStringExtra("stage") == "prepare"
    // A prepare alarm delivered at or after the due time is dropped, so no "10 minutes" warning
    // arrives for something already due.
    if (prepare && goal.optLong("at") <= System.currentTimeMillis()) return
    val line = goal.optString("line")
    if (line.isBlank()) return
    DrLinaPetOverlayService.activeService?.showReminder(goal, prepare)
    val notifications = reminderChannel(context)
    // The goal id's hash is both request code and notification id, so a later reminder for the
    // same goal replaces its tray entry.
    val open = PendingIntent.getActivity(context, goalId.hashCode(), Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val body = reminderBody(line, prepare)
    // With GROUP_ALERT_SUMMARY the child entries stay silent and only the summary (id 7710) can
    // sound.
    val notification = Notification.Builder(context, CHANNEL)
      .setGroup("drlina_reminders").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
      .setSmallIcon(R.drawable.ic_drlina_notification)
      .setContentTitle(reminderTitle(prepare))
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(open)
      .setAutoCancel(true)
      .addAction(Notification.Action.Builder(null, "Done", actionIntent(context, goalId, "complete")).build())
      .addAction(Notification.Action.Builder(null, "Snooze 10 min", actionIntent(context, goalId, "snooze")).build())
      .build()
    try {
      notifications.notify(goalId.hashCode(), notification)
      val summary = Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_drlina_notification)
        .setContentTitle("DrLina reminders")
        .setContentText("Your companion has a reminder for you.")
        .setGroup("drlina_reminders").setGroupSummary(true).setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(open)
        .build()
      // This counts whole minutes since the epoch. The summary sets onlyAlertOnce, so re-posting
      // it is silent. Cancelling it first makes the post new and audible, and this happens at most
      // once a minute, so reminders firing in the same minute sound once.
      val bucket = System.currentTimeMillis() / 60000L
      if (prefs(context).getLong("lastReminderAlert", 0L) != bucket) {
        notifications.cancel(7710)
        prefs(context).edit().putLong("lastReminderAlert", bucket).apply()
      }
      notifications.notify(7710, summary)
    } catch (_: Throwable) {}
  }

  companion object {
    /**
     * This file holds the goal list under KEY, the outbox under OUTBOX, the last summary alert
     * minute and the wind-down settings.
     */
    private const val PREFS = "drlina_pet_goal_alarms"
    private const val KEY = "scheduled"
    private const val OUTBOX = "actions"
    private const val CHANNEL = "drlina_pet_goal_reminders"
    private const val FIRE = "com.example.Healio.PET_GOAL_FIRE"
    private const val ACTION = "com.example.Healio.PET_GOAL_ACTION"
    private const val SLEEP = "com.example.Healio.PET_SLEEP_FIRE"
    private const val SLEEP_NOTIFICATION = 7720
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A missing or unparsable value reads as an empty array.
     */
    private fun read(context: Context, key: String) = try { JSONArray(prefs(context).getString(key, "[]")) } catch (_: Throwable) { JSONArray() }
    private fun items(values: JSONArray) = (0 until values.length()).mapNotNull { values.optJSONObject(it) }
    /**
     * The request code is always 0. The data URI carrying id and stage keeps each goal's prepare
     * and due intents apart, since extras play no part in matching.
     */
    private fun pending(context: Context, goal: JSONObject, stage: String, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
      context, 0, Intent(context, PetGoalAlarmReceiver::class.java).setAction(FIRE).setData(Uri.parse("drlina://pet-goal/${goal.optString("id")}/$stage"))
        .putExtra("goalId", goal.optString("id")).putExtra("stage", stage),
      PendingIntent.FLAG_IMMUTABLE or flags)

    /** Title and text of a goal's reminder, shared by the notification and the pet's card. */
    fun reminderTitle(prepare: Boolean) = if (prepare) "A moment to prepare" else "Your reminder is due"
    /**
     * For example, prepare with line "Drink water" gives "In 10 minutes · Drink water".
     */
    fun reminderBody(line: String, prepare: Boolean) = if (prepare) "In 10 minutes · $line" else line

    /**
     * The channel is created before every post; re-creating an existing channel keeps the user's
     * settings for it.
     */
    private fun reminderChannel(context: Context) = context.getSystemService(NotificationManager::class.java).apply {
      createNotificationChannel(NotificationChannel(CHANNEL, "Companion reminders", NotificationManager.IMPORTANCE_DEFAULT).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
    }

    /**
     * FLAG_NO_CREATE only looks up existing intents, so a stage never armed is skipped, not
     * created.
     */
    private fun cancel(context: Context, goal: JSONObject) {
      listOf("prepare", "due").forEach { stage ->
        pending(context, goal, stage, PendingIntent.FLAG_NO_CREATE)?.let {
          context.getSystemService(AlarmManager::class.java).cancel(it)
          it.cancel()
        }
      }
    }

    private fun schedule(context: Context, goal: JSONObject) {
      if (goal.optString("status", "scheduled") != "scheduled") return
      val alarms = context.getSystemService(AlarmManager::class.java)
      // For example, at = now + 5 min puts prepare in the past, so only the due alarm is armed.
      listOf("prepare" to 600_000L, "due" to 0L).forEach { (stage, lead) ->
        val due = goal.optLong("at") - lead
        if (due <= System.currentTimeMillis()) return@forEach
        val intent = pending(context, goal, stage, PendingIntent.FLAG_UPDATE_CURRENT) ?: return@forEach
        setAlarm(alarms, due, intent)
      }
    }

    private fun setAlarm(alarms: AlarmManager, due: Long, intent: PendingIntent) {
      try {
        // From Android 12 exact alarms need permission. Without it, or if the exact call is
        // refused, an inexact alarm is set and may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent)
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent)
      } catch (_: SecurityException) { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent) }
    }

    @Synchronized
    fun sync(context: Context, json: String): Int {
      // All old alarms are cancelled first, so goals missing from the new list stop firing.
      items(read(context, KEY)).forEach { cancel(context, it) }
      val actions = items(read(context, OUTBOX))
      val next = JSONArray()
      items(JSONArray(json)).forEach { goal ->
        if (!Regex("goal_[a-f0-9-]{36}").matches(goal.optString("id"))) return@forEach
        // The latest outbox entry for this goal and owner wins, so a local choice not yet
        // acknowledged overrides the incoming data.
        val queued = actions.lastOrNull { it.optString("goalId") == goal.optString("id") && it.optString("ownerUid") == goal.optString("ownerUid") }
        val queuedAction = queued?.optString("action")
        if (queuedAction == "complete") return@forEach
        // A queued snooze that has not been acknowledged yet keeps its snoozed time
        if (queued != null && queuedAction == "snooze") goal.put("at", queued.optLong("at"))
        // Goals due more than 24 hours ago are dropped. Kept goals get their line cut to 150
        // characters and their status reset to scheduled.
        if (goal.optLong("at") >= System.currentTimeMillis() - 86_400_000L) next.put(goal.put("line", goal.optString("line").take(150)).put("status", "scheduled"))
      }
      // Remove tray entries of previously scheduled goals that are no longer in the list
      val liveIds = items(next).map { it.optString("id") }.toSet()
      val notifications = context.getSystemService(NotificationManager::class.java)
      // This reads the old stored list, so it must run before the new list is written below.
      items(read(context, KEY)).filter { it.optString("id") !in liveIds }.forEach { notifications.cancel(it.optString("id").hashCode()) }
      // The summary is removed once no other entry of the group remains in the tray.
      if (notifications.activeNotifications.none { it.id != 7710 && it.notification.group == "drlina_reminders" }) notifications.cancel(7710)
      prefs(context).edit().putString(KEY, next.toString()).apply()
      // The card refresh is posted to the main looper so overlay views are touched on the UI
      // thread.
      Handler(Looper.getMainLooper()).post { DrLinaPetOverlayService.activeService?.refreshReminderCard() }
      items(next).forEach { schedule(context, it) }
      return next.length()
    }

    /**
     * A snoozed goal no longer matches its old time, since at must match exactly.
     */
    fun isScheduled(context: Context, id: String, at: Long): Boolean = items(read(context, KEY))
      .any { it.optString("id") == id && it.optString("status", "scheduled") == "scheduled" && it.optLong("at") == at }

    fun syncSleep(context: Context, enabled: Boolean, bedtime: String, windDownMinutes: Int): Boolean {
      prefs(context).edit().putBoolean("sleepEnabled", enabled).putString("bedtime", bedtime).putInt("windDownMinutes", windDownMinutes).apply()
      return scheduleSleep(context)
    }

    /**
     * A fixed URI means a single wind-down alarm exists; FLAG_UPDATE_CURRENT rewrites its at
     * extra.
     */
    private fun sleepIntent(context: Context, flags: Int, at: Long = 0L): PendingIntent? = PendingIntent.getBroadcast(
      context, 0, Intent(context, PetGoalAlarmReceiver::class.java).setAction(SLEEP).setData(Uri.parse("drlina://pet-sleep/wind-down")).putExtra("at", at),
      PendingIntent.FLAG_IMMUTABLE or flags)

    /**
     * Replaces the wind-down alarm with one at the next moment (after [after]) windDownMinutes
     * before the kept bedtime ("HH:mm", 24-hour); returns whether one is set.
     */
    private fun scheduleSleep(context: Context, after: Long = 0L): Boolean {
      val alarms = context.getSystemService(AlarmManager::class.java)
      sleepIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
        alarms.cancel(it)
        it.cancel()
      }
      // A malformed bedtime such as 7:30 or 24:00 leaves no alarm, as does sleep being off; the
      // old alarm is already cancelled.
      val time = Regex("([01][0-9]|2[0-3]):([0-5][0-9])").matchEntire(prefs(context).getString("bedtime", "").orEmpty())
      if (!prefs(context).getBoolean("sleepEnabled", false) || time == null) return false
      val at = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, time.groupValues[1].toInt())
        set(Calendar.MINUTE, time.groupValues[2].toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.MINUTE, -prefs(context).getInt("windDownMinutes", 0))
      }
      // Bedtime 23:00 with 30 wind-down minutes gives 22:30, and at 22:45 that moves to tomorrow.
      // Bedtime 00:10 gives 23:40 the previous day, which is moved forward.
      while (at.timeInMillis <= maxOf(after, System.currentTimeMillis())) at.add(Calendar.DAY_OF_YEAR, 1)
      setAlarm(alarms, at.timeInMillis, sleepIntent(context, PendingIntent.FLAG_UPDATE_CURRENT, at.timeInMillis) ?: return false)
      return true
    }

    private fun notifySleep(context: Context) {
      // SLEEP_NOTIFICATION is both request code and id, so each wind-down replaces the last and
      // stays outside the reminder group.
      val open = PendingIntent.getActivity(context, SLEEP_NOTIFICATION, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      reminderChannel(context).notify(SLEEP_NOTIFICATION, Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_drlina_notification)
        .setContentTitle("Time to wind down")
        .setContentText("Bedtime is at ${prefs(context).getString("bedtime", "")}. Start settling in for the night.")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build())
    }

    fun restore(context: Context) {
      // schedule skips completed goals and past stages, so only alarms still ahead are re-armed.
      items(read(context, KEY)).forEach { schedule(context, it) }
      scheduleSleep(context)
    }
    fun pendingActions(context: Context): String = read(context, OUTBOX).toString()
    @Synchronized
    fun acknowledge(context: Context, ids: String) {
      // ids is a JSON array of actionIds. Matching outbox entries are removed and the rest keep
      // their order.
      val done = ids.let(::JSONArray).let { (0 until it.length()).map(it::optString).toSet() }
      prefs(context).edit().putString(OUTBOX, items(read(context, OUTBOX)).filter { it.optString("actionId") !in done }.fold(JSONArray()) { a, o -> a.put(o) }.toString()).apply()
    }

    @Synchronized
    fun applyAction(context: Context, id: String, action: String, supplied: JSONObject? = null): Boolean {
      if (action !in listOf("complete", "snooze") || !Regex("goal_[a-f0-9-]{36}").matches(id)) return false
      val store = read(context, KEY)
      // A goal not in storage can be supplied with the same id and an owner; it is appended so the
      // action can be recorded.
      val goal = items(store).firstOrNull { it.optString("id") == id }
        ?: supplied?.takeIf { it.optString("id") == id && it.optString("ownerUid").isNotBlank() }
          ?.also(store::put) ?: return false
      // A completed goal takes no further action, so a second Done is refused.
      if (goal.optString("status", "scheduled") != "scheduled") return false
      val now = System.currentTimeMillis(); cancel(context, goal)
      // Snooze moves the goal to ten minutes from now and keeps it scheduled. Complete only
      // changes the status, and the goal stays listed until the next sync.
      goal.put("status", if (action == "complete") "completed" else "scheduled").let { if (action == "snooze") it.put("at", now + 600_000L) }
      // A fresh UUID actionId lets acknowledge match the entry. Its at is the new time for a
      // snooze and the original time for a completion.
      val outbox = read(context, OUTBOX).put(JSONObject().put("goalId", id).put("action", action).put("actionId", UUID.randomUUID().toString()).put("ownerUid", goal.optString("ownerUid")).put("occurredAt", now).put("at", goal.optLong("at")))
      prefs(context).edit().putString(KEY, store.toString()).putString(OUTBOX, outbox.toString()).apply()
      context.getSystemService(NotificationManager::class.java).let { notifications ->
        notifications.cancel(id.hashCode())
        if (notifications.activeNotifications.none { it.id != 7710 && it.notification.group == "drlina_reminders" }) notifications.cancel(7710)
      }
      // The snoozed prepare time falls at now and is skipped, so only the due alarm is armed.
      if (action == "snooze") schedule(context, goal)
      // Start the headless sync task for the queued action
      try {
        // Failures to start the sync service are ignored.
        context.startService(Intent(context, ReminderSyncService::class.java))
        HeadlessJsTaskService.acquireWakeLockNow(context)
      } catch (_: Throwable) {}
      return true
    }

    /**
     * Request code 0 is shared, and the URI with id and choice keeps each goal's Done and Snooze
     * intents distinct.
     */
    private fun actionIntent(context: Context, id: String, action: String) = PendingIntent.getBroadcast(
      context, 0, Intent(context, PetGoalAlarmReceiver::class.java).setAction(ACTION).setData(Uri.parse("drlina://pet-goal/$id/$action"))
        .putExtra("goalId", id).putExtra("choice", action), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
