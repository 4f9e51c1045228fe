/*
 * Runs the DrLinaReminderSync JavaScript task with empty data and a 30-second timeout, allowed
 * while the app is in foreground.
 */
package com.calberix.Healio

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class ReminderSyncService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? =
    HeadlessJsTaskConfig("DrLinaReminderSync", Arguments.createMap(), 30_000, true)
}
