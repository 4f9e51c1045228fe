/*
 * Bridges the React Native layer to Android features: the floating pet overlay service, its screen
 * captures and microphone hand-off, the system assistant role, a bubble notification, reminder and
 * sleep alarms, the Focus Guard app list, and today's per-app usage. Each bridge method settles
 * its Promise either straight away or from a dialog, UI-thread or activity-result callback. Most
 * overlay calls go through the static DrLinaPetOverlayService.activeService and do nothing or
 * reject when it is null. requestAssistantRole and the activity listener share one pending
 * Promise. Overlay and Focus Guard choices are also written to shared preferences.
 */
package com.calberix.Healio

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.TimePickerDialog
import android.app.role.RoleManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@ReactModule(name = DrLinaCompanionModule.NAME)
class DrLinaCompanionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Pending Promise of the one assistant chooser that may be open. requestAssistantRole sets it,
     * and the listener below settles it. It is cleared on result or launch failure so a later
     * request is not refused.
     */
    private var assistantRequest: Promise? = null
    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results for other request codes belong to other screens and must not settle the
            // assistant Promise.
            if (requestCode != ASSISTANT_REQUEST_CODE) return
            // Resolves with the role status read fresh after the chooser closes, not from
            // resultCode. JS therefore sees whether the role is actually held.
            assistantRequest?.resolve(assistantRoleStatus())
            // Clearing it lets the next requestAssistantRole pass its ALREADY_OPEN check.
            assistantRequest = null
        }
    }

    init {
        // Registered at construction, so a result can reach the listener whenever a chooser
        // launched by this module returns.
        reactContext.addActivityEventListener(activityListener)
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun getPendingPetReminderActions(promise: Promise) {
        promise.resolve(PetGoalAlarmReceiver.pendingActions(reactContext))
    }

    @ReactMethod
    fun acknowledgePetReminderActions(ids: String, promise: Promise) {
        // The ids string is handed over unparsed, and true is resolved whatever the receiver did
        // with it.
        PetGoalAlarmReceiver.acknowledge(reactContext, ids)
        promise.resolve(true)
    }

    @ReactMethod
    fun applyPetReminderAction(id: String, action: String, payload: String, promise: Promise) {
        // The payload is parsed here before the receiver runs. A malformed JSON string throws
        // JSONException at this point.
        promise.resolve(PetGoalAlarmReceiver.applyAction(reactContext, id, action, JSONObject(payload)))
    }

    @ReactMethod
    fun acquireOverlayMicrophone(promise: Promise) {
        // Reads the current activity and touches the overlay service on the main thread. The
        // Promise is settled from inside that callback.
        UiThreadUtil.runOnUiThread {
            val activity = reactContext.currentActivity as? DrLinaCompanionActivity
            // Only the companion activity has a microphoneOwner. Any other foreground activity
            // gives null rather than a rejection.
            if (activity == null) {
                promise.resolve(null)
                return@runOnUiThread
            }
            val service = DrLinaPetOverlayService.activeService
            if (service == null) {
                promise.reject("COMPANION_OFF", "Reopen the floating Companion before starting voice.")
                return@runOnUiThread
            }
            try {
                // The activity's owner token is passed to the service and returned to JS. That
                // same value is what releaseOverlayMicrophone expects back.
                service.acquireOverlayMicrophone(activity.microphoneOwner)
                promise.resolve(activity.microphoneOwner)
            } catch (error: Exception) {
                promise.reject(
                    "COMPANION_MICROPHONE_UNAVAILABLE",
                    "Microphone could not start. Keep this panel open and check microphone permission.",
                )
            }
        }
    }

    @ReactMethod
    fun releaseOverlayMicrophone(owner: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Does nothing when the service is gone and still resolves true, so a repeated release
            // does not fail.
            DrLinaPetOverlayService.activeService?.releaseOverlayMicrophone(owner)
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun closeOverlaySession(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // active is a weak reference. finish runs only while that activity is still alive.
            DrLinaCompanionActivity.active?.get()?.finish()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun openOverlayChatSession(promise: Promise) {
        // Checks that an overlay service instance already exists. The intent below carries only an
        // action and none of the extras that showPetOverlay supplies.
        DrLinaPetOverlayService.activeService
            ?: return promise.reject("COMPANION_OFF", "Turn on Floating pet first.")
        reactContext.startService(
            Intent(reactContext, DrLinaPetOverlayService::class.java)
                .setAction("com.example.Healio.OPEN_CHAT_SESSION"),
        )
        promise.resolve(true)
    }

    @ReactMethod
    fun requestOverlayScreenCapture(promise: Promise) {
        // Same guard as the chat session. Only the action string sent to the service differs.
        DrLinaPetOverlayService.activeService
            ?: return promise.reject("COMPANION_OFF", "Turn on Floating pet first.")
        reactContext.startService(
            Intent(reactContext, DrLinaPetOverlayService::class.java)
                .setAction("com.example.Healio.CAPTURE_REQUEST"),
        )
        promise.resolve(true)
    }

    @ReactMethod
    fun openOverlayVoiceSession(promise: Promise) {
        // Same guard again, here for the voice session action.
        DrLinaPetOverlayService.activeService
            ?: return promise.reject("COMPANION_OFF", "Turn on Floating pet first.")
        reactContext.startService(
            Intent(reactContext, DrLinaPetOverlayService::class.java)
                .setAction("com.example.Healio.OPEN_VOICE_SESSION"),
        )
        promise.resolve(true)
    }

    @ReactMethod
    fun cropOverlayScreen(left: Double, top: Double, width: Double, height: Double, promise: Promise) {
        // Rectangle values go to the service unchanged. A missing service and a missing capture
        // both end as NO_CAPTURE.
        val uri = DrLinaPetOverlayService.activeService?.cropCapturedScreen(left, top, width, height)
            ?: return promise.reject(
                "NO_CAPTURE",
                "That screen capture is no longer available. Take another screenshot.",
            )
        promise.resolve(uri)
    }

    @ReactMethod
    fun discardOverlayScreen(promise: Promise) {
        // Resolves true even when no service exists, so discarding twice is harmless.
        DrLinaPetOverlayService.activeService?.discardCapturedScreen()
        promise.resolve(true)
    }

    @ReactMethod
    fun saveOverlayScreen(left: Double, top: Double, width: Double, height: Double, promise: Promise) {
        // Same flow as cropOverlayScreen, but the service stores the cropped region and returns
        // its URI.
        val uri = DrLinaPetOverlayService.activeService?.saveCapturedScreen(left, top, width, height)
            ?: return promise.reject(
                "NO_CAPTURE",
                "That screen capture is no longer available. Take another screenshot.",
            )
        promise.resolve(uri)
    }

    private fun assistantRoleStatus(): WritableMap {
        // RoleManager exists only from API 29. Below that, roleManager is null and both flags come
        // out false.
        val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            reactContext.getSystemService(RoleManager::class.java) else null
        return Arguments.createMap().apply {
            putBoolean(
                "available",
                roleManager?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true,
            )
            putBoolean("selected", roleManager?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true)
        }
    }

    @ReactMethod
    fun getAssistantRoleStatus(promise: Promise) {
        promise.resolve(assistantRoleStatus())
    }

    @ReactMethod
    fun requestAssistantRole(promise: Promise) {
        // RoleManager cannot be used below API 29, so the call rejects before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject(
                "ASSISTANT_UNAVAILABLE",
                "This Android version does not support the assistant chooser.",
            )
            return
        }
        val roleManager = reactContext.getSystemService(RoleManager::class.java)
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            promise.reject(
                "ASSISTANT_UNAVAILABLE",
                "The assistant chooser is not available on this device.",
            )
            return
        }
        // If the role is already held, the call resolves at once and the chooser is skipped.
        if (roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
            promise.resolve(assistantRoleStatus())
            return
        }
        val activity = reactContext.currentActivity
        if (activity == null) {
            // startActivityForResult needs a foreground activity. The application context cannot
            // deliver a result here.
            promise.reject("NO_ACTIVITY", "Open DrLina to choose your assistant.")
            return
        }
        // Without this check a second call would overwrite the stored Promise, and the first would
        // never settle.
        if (assistantRequest != null) {
            promise.reject("ALREADY_OPEN", "The assistant chooser is already open.")
            return
        }
        // Stored before launching so that the listener finds it whenever the result arrives.
        assistantRequest = promise
        try {
            activity.startActivityForResult(
                roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT),
                ASSISTANT_REQUEST_CODE,
            )
        } catch (error: Exception) {
            // A failed launch produces no result, so the slot is freed here instead of in the
            // listener.
            assistantRequest = null
            promise.reject(
                "ASSISTANT_CHOOSER",
                error.message ?: "Could not open the assistant chooser.",
                error,
            )
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        val result = Arguments.createMap()
        // supported uses the same API 29 threshold that showBubble enforces.
        result.putBoolean("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        result.putBoolean("android", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manager = reactContext.getSystemService(NotificationManager::class.java)
            // areBubblesAllowed exists only from API 29, hence the version branch.
            result.putBoolean("bubblesAllowed", manager.areBubblesAllowed())
        } else {
            result.putBoolean("bubblesAllowed", false)
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun getOverlayStatus(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            // Permission and running state are reported apart, since the permission can be granted
            // while the service is stopped.
            putBoolean("allowed", Settings.canDrawOverlays(reactContext))
            putBoolean("running", DrLinaPetOverlayService.isRunning)
        })
    }

    @ReactMethod
    fun requestOverlayPermission(promise: Promise) {
        if (Settings.canDrawOverlays(reactContext)) {
            promise.resolve(true)
            return
        }
        // Opens the overlay permission page for this package only. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from a non-activity context.
        val settings = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${reactContext.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(settings)
        // false means the user still has to grant it. JS has to call getOverlayStatus again after
        // returning.
        promise.resolve(false)
    }

    @ReactMethod
    fun showPetOverlay(
        actions: ReadableArray,
        avatar: String,
        outfit: String,
        accessory: String,
        dailyLines: ReadableArray,
        firstName: String,
        lineDate: String,
        promise: Promise,
    ) {
        // The service cannot draw without this permission, so the call rejects before starting it.
        if (!Settings.canDrawOverlays(reactContext)) {
            promise.reject(
                "OVERLAY_PERMISSION",
                "Allow Display over other apps for DrLina, then return and turn on Floating pet.",
            )
            return
        }
        val service = Intent(reactContext, DrLinaPetOverlayService::class.java).apply {
            putExtra("avatar", avatar)
            putExtra("outfit", outfit)
            putExtra("accessory", accessory)
            // Each array element becomes its toString form, so non-string entries arrive as text
            // in a String array extra.
            putExtra("actions", actions.toArrayList().map { it.toString() }.toTypedArray())
            putExtra("dailyLines", dailyLines.toArrayList().map { it.toString() }.toTypedArray())
            putExtra("firstName", firstName)
            // The lineDate argument travels under the key dailyDate.
            putExtra("dailyDate", lineDate)
        }
        try {
            // From API 26 a service started this way must call startForeground soon after it
            // starts. Older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(service)
            } else {
                reactContext.startService(service)
            }
            // The enabled flag is written only after the start call returned without throwing.
            // dismissPetOverlay clears it.
            reactContext.getSharedPreferences("drlina_floating_pet", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", true)
                .apply()
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("OVERLAY_START", error.message ?: "Could not start Floating pet", error)
        }
    }

    @ReactMethod
    fun dismissPetOverlay(promise: Promise) {
        // The flag is cleared before stopping, so it reads false even if the stop does nothing.
        reactContext.getSharedPreferences("drlina_floating_pet", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .apply()
        reactContext.stopService(Intent(reactContext, DrLinaPetOverlayService::class.java))
        promise.resolve(true)
    }

    @ReactMethod
    fun getPetReminderDeliveryStatus(promise: Promise) {
        val alarmManager = reactContext.getSystemService(AlarmManager::class.java)
        val notificationManager = reactContext.getSystemService(NotificationManager::class.java)
        promise.resolve(Arguments.createMap().apply {
            // Below API 31 exact alarms need no grant, so they are reported as allowed.
            putBoolean(
                "exactAlarms",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms(),
            )
            putBoolean("notifications", notificationManager.areNotificationsEnabled())
            // true only when the permission is granted and the service also reports that it runs.
            putBoolean(
                "overlay",
                Settings.canDrawOverlays(reactContext) && DrLinaPetOverlayService.isRunning,
            )
        })
    }

    @ReactMethod
    fun requestPetExactAlarms(promise: Promise) {
        // Below API 31 there is nothing to request. In both branches true only means the call
        // completed, not that access was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            reactContext.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${reactContext.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun pickPetGoalTime(promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Open DrLina to choose the reminder time.")
            return
        }
        activity.runOnUiThread {
            // Preselects tomorrow at the current hour and minute, with seconds and milliseconds
            // zeroed. For example, today 14:05:37.250 becomes tomorrow 14:05:00.000.
            val selected = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val datePicker = DatePickerDialog(
                activity,
                { _, year, month, day ->
                    selected.set(year, month, day)
                    val timePicker = TimePickerDialog(
                        activity,
                        { _, hour, minute ->
                            selected.set(Calendar.HOUR_OF_DAY, hour)
                            selected.set(Calendar.MINUTE, minute)
                            // Sent as Double because JS numbers are doubles. Epoch milliseconds
                            // stay exact below 2^53.
                            promise.resolve(selected.timeInMillis.toDouble())
                        },
                        selected.get(Calendar.HOUR_OF_DAY),
                        selected.get(Calendar.MINUTE),
                        false,
                    )
                    // Cancelling the time step rejects with its own code, so JS can tell which
                    // step was abandoned.
                    timePicker.setOnCancelListener {
                        promise.reject("GOAL_TIME_CANCELLED", "Time selection cancelled.")
                    }
                    timePicker.show()
                },
                selected.get(Calendar.YEAR),
                selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH),
            )
            // The lower bound is one day back, so today stays selectable. The upper bound is 2 ×
            // 366 days ahead, which is 732 days.
            datePicker.datePicker.minDate = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            datePicker.datePicker.maxDate = System.currentTimeMillis() + 2L * 366 * 24 * 60 * 60 * 1000
            // Cancelling the date dialog rejects before any time is picked.
            datePicker.setOnCancelListener {
                promise.reject("GOAL_DATE_CANCELLED", "Date selection cancelled.")
            }
            datePicker.show()
        }
    }

    @ReactMethod
    fun syncPetGoalAlarms(goalsJson: String, promise: Promise) {
        try {
            // Resolves with whatever the receiver's sync returns. Any exception, including from
            // parsing goalsJson, becomes GOAL_SCHEDULE_FAILED.
            promise.resolve(PetGoalAlarmReceiver.sync(reactContext, goalsJson))
        } catch (error: Exception) {
            promise.reject("GOAL_SCHEDULE_FAILED", error.message ?: "Could not schedule reminders.", error)
        }
    }


    @ReactMethod
    fun syncPetSleepSchedule(
        enabled: Boolean,
        bedtime: String,
        windDownMinutes: Double,
        promise: Promise,
    ) {
        try {
            promise.resolve(
                PetGoalAlarmReceiver.syncSleep(
                    reactContext,
                    enabled,
                    bedtime,
                    windDownMinutes.toInt(),
                ),
            )
        } catch (error: Exception) {
            promise.reject("SLEEP_SCHEDULE_FAILED", error.message ?: "Could not schedule wind-down.", error)
        }
    }

    @ReactMethod
    fun syncPetFocusGuard(
        enabled: Boolean,
        packages: ReadableArray,
        dailyLimitMinutes: Double,
        promise: Promise,
    ) {
        try {
            // Keeps names that start with a letter followed by 2 to 160 letters, digits,
            // underscores or dots. Others are dropped silently. Duplicates are removed before
            // take(3), so a.b, a.b, c.d, e.f, g.h yields a.b, c.d, e.f.
            val values = packages.toArrayList()
                .map { it.toString() }
                .filter { it.matches(Regex("[A-Za-z][A-Za-z0-9_.]{2,160}")) }
                .distinct()
                .take(3)
            // Truncates, then clamps to 5..720. For example, 2.5 becomes 2 and then 5, and 1000
            // becomes 720.
            val limit = dailyLimitMinutes.toInt().coerceIn(5, 720)
            // enabled is stored false when no package survives the filter, even if JS asked for
            // it. Joining with commas is unambiguous because the pattern admits no comma.
            reactContext.getSharedPreferences("drlina_pet_focus", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", enabled && values.isNotEmpty())
                .putString("packages", values.joinToString(","))
                .putInt("limit", limit)
                .apply()
            // A running service gets the same values at once. If none runs, only the preferences
            // hold them.
            DrLinaPetOverlayService.activeService?.setFocusGuard(enabled && values.isNotEmpty(), values, limit)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("FOCUS_GUARD_FAILED", error.message ?: "Could not save Focus Guard.", error)
        }
    }

    private fun canReadUsage(): Boolean {
        // Usage access is an app-op granted in system settings, so it is checked through
        // AppOpsManager rather than as a runtime permission.
        val appOps = reactContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            reactContext.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    @ReactMethod
    fun getPetUsageAccessStatus(promise: Promise) {
        promise.resolve(Arguments.createMap().apply { putBoolean("granted", canReadUsage()) })
    }

    @ReactMethod
    fun requestPetUsageAccess(promise: Promise) {
        try {
            reactContext.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // false tells JS that access is not granted yet. It must call getPetUsageAccessStatus
            // again after the user returns.
            promise.resolve(false)
        } catch (error: Exception) {
            promise.reject("USAGE_ACCESS_SETTINGS", "Could not open Usage Access settings.", error)
        }
    }

    @ReactMethod
    fun getPetUsageToday(promise: Promise) {
        if (!canReadUsage()) {
            promise.reject("USAGE_ACCESS_REQUIRED", "Allow Usage Access to measure selected app budgets.")
            return
        }
        try {
            // Local midnight of today, so totals cover the current calendar day only.
            val start = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val stats = foregroundSince(reactContext, start, System.currentTimeMillis())
            val packageManager = reactContext.packageManager
            val apps = Arguments.createArray()
            stats.entries
                .filter { it.value > 0 && it.key != reactContext.packageName }
                .sortedByDescending { it.value }
                .take(60)
                .forEach { (packageName, foreground) ->
                    val label = runCatching {
                        // If the label lookup throws, for example for an uninstalled or hidden
                        // package, the package name is used as the label.
                        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
                    }.getOrDefault(packageName)
                    apps.pushMap(Arguments.createMap().apply {
                        putString("packageName", packageName)
                        putString("label", label)
                        // Integer division floors, so 119999 ms reports as 1 minute.
                        putInt("minutes", (foreground / 60000L).toInt())
                    })
                }
            promise.resolve(Arguments.createMap().apply {
                // Locale.US keeps the date digits ASCII whatever the device language is.
                putString("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time))
                putArray("apps", apps)
            })
        } catch (error: Exception) {
            promise.reject("USAGE_READ_FAILED", error.message ?: "Could not read today’s app usage.", error)
        }
    }

    @ReactMethod
    fun showBubble(
        actions: ReadableArray,
        privacyMode: String,
        avatar: String,
        promise: Promise,
    ) {
        // Bubble metadata and this flow need API 29, so older versions reject.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject("UNSUPPORTED", "DrLina Companion needs Android 10 or newer.")
            return
        }
        val manager = reactContext.getSystemService(NotificationManager::class.java)
        // The notification toggle is checked only from API 33. Below that the flow continues
        // regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !manager.areNotificationsEnabled()) {
            promise.reject("NOTIFICATIONS_DISABLED", "Allow DrLina notifications before enabling the Companion.")
            return
        }

        // Creating a channel whose ID already exists does not reset the user's settings for it.
        // Repeated calls are therefore harmless.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "DrLina Companion",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "The optional DrLina Companion bubble"
            setAllowBubbles(true)
            enableVibration(false)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)

        val launch = Intent(reactContext, CompanionBubbleActivity::class.java).apply {
            action = "com.example.Healio.OPEN_COMPANION"
            data = Uri.parse("drlina://companion")
            putExtra(CompanionBubbleActivity.EXTRA_ACTIONS, actions.toArrayList().map { it.toString() }.toTypedArray())
            putExtra(CompanionBubbleActivity.EXTRA_PRIVACY, privacyMode)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and each call
        // refreshes its action list and privacy extras.
        val bubbleIntent = PendingIntent.getActivity(
            reactContext,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val appLaunch = Intent(reactContext, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("drlina://companion")
        }
        // Unknown avatars fall back to the arrow icon, and pulse reuses the miri drawable.
        val avatarIcon = when (avatar) {
            "kito" -> R.drawable.ic_companion_kito
            "luma" -> R.drawable.ic_companion_luma
            "miri" -> R.drawable.ic_companion_miri
            "amani" -> R.drawable.ic_companion_amani
            "pulse" -> R.drawable.ic_companion_miri
            else -> R.drawable.ic_companion_arrow
        }
        val bubbleIcon = Icon.createWithResource(reactContext, avatarIcon)

        // The bubble notification refers to this shortcut through setShortcutId.
        // setDynamicShortcuts replaces all of the app's dynamic shortcuts with this single one.
        val shortcut = ShortcutInfo.Builder(reactContext, SHORTCUT_ID)
            .setShortLabel("DrLina")
            .setLongLabel("Open DrLina Companion")
            .setIcon(bubbleIcon)
            .setIntent(appLaunch)
            .build()
        reactContext.getSystemService(ShortcutManager::class.java)
            .setDynamicShortcuts(listOf(shortcut))

        // MessagingStyle needs a Person as the sender. The same icon is used for the person and
        // the bubble.
        val assistant = Person.Builder()
            .setName("DrLina")
            .setIcon(bubbleIcon)
            .setImportant(true)
            .build()
        // When privacyMode is ready_only, a shorter line is used here and in the content text
        // below.
        val style = Notification.MessagingStyle(assistant)
            .setConversationTitle("DrLina")
            .setGroupConversation(false)
            .addMessage(
                if (privacyMode == "ready_only") "DrLina is ready" else "Companion is ready when you are.",
                System.currentTimeMillis(),
                assistant,
            )

        // Desired height is in dp. The bubble starts collapsed, and its notification is kept out
        // of the shade.
        val bubble = Notification.BubbleMetadata.Builder(bubbleIntent, bubbleIcon)
            .setDesiredHeight(560)
            .setAutoExpandBubble(false)
            .setSuppressNotification(true)
            .build()

        // VISIBILITY_SECRET keeps the notification off the lock screen.
        val notification = Notification.Builder(reactContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("DrLina")
            .setContentText(if (privacyMode == "ready_only") "DrLina is ready" else "Companion is ready when you are.")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setShortcutId(SHORTCUT_ID)
            .setStyle(style)
            .setBubbleMetadata(bubble)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()
        // The fixed ID makes a repeat call replace the earlier bubble, and dismissBubble cancels
        // that same ID.
        manager.notify(NOTIFICATION_ID, notification)
        promise.resolve(true)
    }

    @ReactMethod
    fun dismissBubble(promise: Promise) {
        reactContext
            .getSystemService(NotificationManager::class.java)
            .cancel(NOTIFICATION_ID)
        promise.resolve(true)
    }

    companion object {
        /**
         * The name under which JS looks up this module.
         */
        const val NAME = "DrLinaCompanion"
        private const val CHANNEL_ID = "drlina_companion"
        private const val NOTIFICATION_ID = 4417
        private const val SHORTCUT_ID = "drlina_companion"
        private const val ASSISTANT_REQUEST_CODE = 4418

        /**
         * Foreground time per package from [start] to [end], summed from the resume and pause
         * events in that range. The daily buckets can begin before [start] and come several to a
         * package. An app still open at [end] counts up to it, and one whose first event is a
         * pause was already open at [start] and counts from it.
         */
        fun foregroundSince(context: Context, start: Long, end: Long): Map<String, Long> {
            // Events are read one at a time into a single reused Event object.
            val events = context.getSystemService(UsageStatsManager::class.java).queryEvents(start, end)
            val totals = HashMap<String, Long>()
            val resumed = HashMap<String, Long>()
            val event = UsageEvents.Event()
            while (events.getNextEvent(event)) {
                when (event.eventType) {
                    // putIfAbsent keeps the earliest unmatched resume, so a second resume of the
                    // same package before a pause does not shorten the span.
                    UsageEvents.Event.ACTIVITY_RESUMED -> resumed.putIfAbsent(event.packageName, event.timeStamp)
                    // A pause with no open resume counts from start if the package has no total
                    // yet, and counts zero otherwise. For example, with start at 1000, a first
                    // event pausing at 6000 adds 5000, and a later unmatched pause adds 0.
                    UsageEvents.Event.ACTIVITY_PAUSED -> totals.merge(
                        event.packageName,
                        event.timeStamp - (resumed.remove(event.packageName)
                            ?: if (event.packageName in totals) event.timeStamp else start),
                        Long::plus,
                    )
                }
            }
            // Packages still resumed when the events run out are counted up to end and added to
            // any earlier spans.
            resumed.forEach { (name, since) -> totals.merge(name, end - since, Long::plus) }
            return totals
        }
    }
}
