package com.calberix.Healio

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private fun rootOf(activity: android.app.Activity) =
    activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView

  @Test
  fun launcherStartsMainWithTheModuleAndReportsWindowFocus() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    assertEquals("main", rootOf(controller.get()).moduleName)
    assertNotNull(reactContext().getNativeModule(DrLinaCompanionModule::class.java))
    controller.windowFocusChanged(false).windowFocusChanged(true)
    val focus = reactContext().emittedEvents.filter { it.first == "DrLinaMainWindowFocus" }.map { it.second }
    assertEquals(listOf(false, true), focus.takeLast(2))
    controller.get().onBackPressed()
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun assistantEntryOpensMainWithVoiceAndFinishes() {
    val assist = Intent(Intent.ACTION_ASSIST)
    assertEquals(DrLinaAssistActivity::class.java.name, app.packageManager.resolveActivity(assist, 0)!!.activityInfo.name)
    val activity = Robolectric.buildActivity(DrLinaAssistActivity::class.java, assist).setup().get()
    val next = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertEquals("drlina://companion?action=voice", next.dataString)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun bubblePanelListsActionsAndDeepLinksTheChosenOne() {
    val intent = Intent(app, CompanionBubbleActivity::class.java)
      .putExtra(CompanionBubbleActivity.EXTRA_ACTIONS, arrayOf("check_in", "voice"))
      .putExtra(CompanionBubbleActivity.EXTRA_PRIVACY, "ready_only")
    val activity = Robolectric.buildActivity(CompanionBubbleActivity::class.java, intent).setup().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    assertEquals(listOf("DrLina", "Ready when you are.", "Daily check-in", "DrLina Voice", "Open DrLina"), texts(content))
    viewsOf(content, TextView::class.java).first { it.text == "Daily check-in" }.performClick()
    val next = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertEquals("drlina://companion?action=check_in", next.dataString)

    val plain = Robolectric.buildActivity(CompanionBubbleActivity::class.java, Intent(app, CompanionBubbleActivity::class.java)).setup().get()
    assertEquals(listOf("DrLina", "A private companion for your next step.", "Open DrLina"), texts(plain.findViewById(android.R.id.content)))
  }

  @Test
  @Config(qualifiers = "w400dp-h900dp-mdpi")
  fun companionPanelRunsTheOverlaySizedByActionAndOnlyOnce() {
    fun open(action: String) = Robolectric.buildActivity(
      DrLinaCompanionActivity::class.java,
      Intent(app, DrLinaCompanionActivity::class.java).putExtra("initialAction", action),
    ).setup().get()
    val voice = open("voice")
    val root = rootOf(voice)
    assertEquals("DrLinaCompanionOverlay", root.moduleName)
    assertEquals("voice", root.appProperties!!.getString("initialAction"))
    assertEquals(376, voice.window.attributes.width)
    assertEquals(560, voice.window.attributes.height)
    val chat = open("chat")
    assertTrue(voice.isFinishing)
    assertFalse(chat.isFinishing)
    assertEquals(480, chat.window.attributes.height)
    assertEquals(700, open("screenshot").window.attributes.height)
  }

  @Test
  fun reminderSyncServiceStartsTheHeadlessTask() {
    val service = Robolectric.buildService(ReminderSyncService::class.java).create().startCommand(0, 1).get()
    val task = reactContext().startedTasks.single()
    assertEquals("DrLinaReminderSync", task.taskKey)
    assertEquals(30_000L, task.timeout)
    assertTrue(task.isAllowedInForeground)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
