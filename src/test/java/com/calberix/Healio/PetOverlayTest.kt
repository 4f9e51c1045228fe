package com.calberix.Healio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.net.Uri
import android.view.View
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetOverlayTest {
  private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  private fun pixels(view: View): IntArray {
    view.measure(View.MeasureSpec.makeMeasureSpec(192, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(192, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 192, 192)
    val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return IntArray(192 * 192).also { bitmap.getPixels(it, 0, 192, 0, 0, 192, 192) }
  }

  private fun dressed(avatar: String, outfit: String, accessory: String) =
    DressedPetImageView(app).apply { setImageResource(R.drawable.assets_images_companion_stage_kito); setLook(avatar, outfit, accessory) }

  private fun status() = call { module().getOverlayStatus(it) }.value as Map<*, *>

  @Test
  fun showPetOverlayShowsTheDressedPetWithItsLinesAndButtonsUntilDismissed() {
    val service = showPet("kito", listOf("Drink some water.", "Stretch a little."), today, listOf("voice", "check_in"))
    val window = overlayViews().single()
    val pet = viewsOf(window, DressedPetImageView::class.java).single()
    assertFalse(pixels(pet).contentEquals(pixels(dressed("kito", "everyday", "none"))))
    assertEquals(listOf("Drink some water.", "DrLina Voice", "Daily check-in"), texts(window))
    click(window, "Drink some water.")
    click(window, "Stretch a little.")
    assertTrue(texts(window).contains("Drink some water."))
    assertEquals(true, status()["running"])
    assertNotNull(shadowOf(service.get()).lastForegroundNotification)

    call { module().dismissPetOverlay(it) }
    assertEquals(DrLinaPetOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertTrue(overlayViews().isEmpty())
    assertEquals(false, status()["running"])
  }

  @Test
  fun bootBringsBackTheKeptLookWithAGreetingOnceTheLinesAreOld() {
    showPet("luma", listOf("Yesterday's line."), "2000-01-01").destroy()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    idle()
    val service = startedService(DrLinaPetOverlayService::class.java)
    val window = overlayViews().single()
    assertEquals(listOf("Hi Sam! I'm here when you need me."), texts(window))
    val pet = viewsOf(window, DressedPetImageView::class.java).single()
    val luma = DressedPetImageView(app).apply { setImageResource(R.drawable.assets_images_companion_stage_luma); setLook("luma", "formal", "hat") }
    assertTrue(pixels(pet).contentEquals(pixels(luma)))
    service.destroy()
  }

  @Test
  fun petActionsAndSessionsOpenAndCloseTheCompanionPanel() {
    assertEquals("COMPANION_OFF", call { module().openOverlayChatSession(it) }.code)
    assertEquals("COMPANION_OFF", call { module().openOverlayVoiceSession(it) }.code)
    val service = showPet(actions = listOf("visit", "screenshot"))
    val window = overlayViews().single()
    viewsOf(window, DressedPetImageView::class.java).single().performClick()
    assertEquals("pet", nextActivity()!!.getStringExtra("initialAction"))
    click(window, "Prepare for a visit")
    assertEquals("visit", nextActivity()!!.getStringExtra("initialAction"))
    click(window, "Ask about a screenshot")
    assertEquals(ScreenCaptureConsentActivity::class.java.name, nextActivity()!!.component!!.className)

    for ((open, action) in listOf<(com.facebook.react.bridge.Promise) -> Unit>(module()::openOverlayChatSession, module()::openOverlayVoiceSession).zip(listOf("chat", "voice"))) {
      assertEquals(true, call(open).value)
      service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
      val panel = nextActivity()!!
      assertEquals(DrLinaCompanionActivity::class.java.name, panel.component!!.className)
      assertEquals(action, panel.getStringExtra("initialAction"))
    }
    val panel = Robolectric.buildActivity(DrLinaCompanionActivity::class.java, Intent(app, DrLinaCompanionActivity::class.java)).setup().get()
    call { module().closeOverlaySession(it) }
    assertTrue(panel.isFinishing)
    service.destroy()
  }

  @Test
  fun theOpenPanelHoldsTheMicrophoneUntilReleasedOrClosed() {
    val service = showPet()
    val panel = Robolectric.buildActivity(DrLinaCompanionActivity::class.java, Intent(app, DrLinaCompanionActivity::class.java).putExtra("initialAction", "voice")).setup()
    fun micHeld() = service.get().foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0
    assertEquals("COMPANION_MICROPHONE_UNAVAILABLE", call { module().acquireOverlayMicrophone(it) }.code)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val owner = call { module().acquireOverlayMicrophone(it) }.value
    assertEquals(panel.get().microphoneOwner, owner)
    assertTrue(micHeld())
    call { module().releaseOverlayMicrophone("someone else", it) }
    assertTrue(micHeld())
    call { module().releaseOverlayMicrophone(owner as String, it) }
    assertFalse(micHeld())
    call { module().acquireOverlayMicrophone(it) }
    panel.pause().stop().destroy()
    assertFalse(micHeld())
    service.destroy()
  }

  @Test
  fun aDueGoalShowsACardWhoseButtonsActLikeTheNotificationsAndASyncCanHideIt() {
    val service = showPet()
    val at = System.currentTimeMillis() + 3_600_000L
    val goals = (1..3).map { JSONObject().put("id", "goal_${UUID.randomUUID()}").put("line", "Goal $it").put("at", at + it).put("ownerUid", "u1") }
    call { module().syncPetGoalAlarms(JSONArray(goals).toString(), it) }
    val window = overlayViews().single()
    for ((goal, button) in goals.zip(listOf("Done", "Snooze 10 min"))) {
      fireAlarm(goal.getLong("at"))
      assertEquals(listOf("Your reminder is due", goal.optString("line"), "Done", "Snooze 10 min"), texts(window).take(4))
      click(window, button)
      assertFalse(texts(window).contains(button))
    }
    val outbox = JSONArray(call { module().getPendingPetReminderActions(it) }.value as String)
    assertEquals(listOf("complete", "snooze"), (0 until outbox.length()).map { outbox.getJSONObject(it).getString("action") })
    fireAlarm(at + 3)
    assertTrue(texts(window).contains("Goal 3"))
    call { module().syncPetGoalAlarms(JSONArray(goals.take(2)).toString(), it) }
    assertFalse(texts(window).contains("Goal 3"))
    service.destroy()
  }

  @Test
  fun focusGuardNamesASelectedAppPastItsLimitOnceADay() {
    usageAccess()
    noonHere()
    usedToday("com.example.video", 85)
    // 23:10 yesterday to 00:10: only its last 10 minutes count today.
    usedToday("com.example.video", 60, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 50 * 60_000L)
    val service = showPet()
    call { module().syncPetFocusGuard(true, Arguments.fromList(listOf("com.example.video")), 90.0, it) }
    val window = overlayViews().single()
    assertEquals(listOf("You've spent 95 minutes in com.example.video today. Time for a break?"), texts(window))
    call { module().showPetOverlay(Arguments.fromList(emptyList()), "kito", "formal", "hat", Arguments.fromList(listOf("A line")), "Sam", today, it) }
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    assertEquals(listOf("A line"), texts(window))
    service.destroy()
  }

  @Test
  fun screenCaptureAsksConsentAndARefusalHoldsNothing() {
    val service = showPet()
    assertEquals(true, call { module().requestOverlayScreenCapture(it) }.value)
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    val consent = Robolectric.buildActivity(ScreenCaptureConsentActivity::class.java, nextActivity()).setup().get()
    val ask = shadowOf(consent).nextStartedActivityForResult
    assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, ask.intent.component)
    assertEquals(ask.intent.component, nextActivity()!!.component)
    shadowOf(consent).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
    assertTrue(consent.isFinishing)
    assertNull(nextActivity())
    assertEquals("NO_CAPTURE", call { module().cropOverlayScreen(0.0, 0.0, 10.0, 10.0, it) }.code)
    service.destroy()
  }

  @Test
  fun aCapturedFrameOpensThePanelAndIsCroppedSavedAndDiscarded() {
    assertEquals("NO_CAPTURE", call { module().saveOverlayScreen(0.0, 0.0, 10.0, 10.0, it) }.code)
    val service = showPet()
    service.get().onScreenCaptured(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888))
    val panel = nextActivity()!!
    assertEquals(DrLinaCompanionActivity::class.java.name, panel.component!!.className)
    assertEquals("screenshot", panel.getStringExtra("initialAction"))
    val screen = File(Uri.parse(panel.getStringExtra("screenshotUri")).path!!)
    fun size(uri: Any?) = File(Uri.parse(uri as String).path!!).inputStream().use(BitmapFactory::decodeStream).let { it.width to it.height }
    assertEquals(100 to 80, size(Uri.fromFile(screen).toString()))
    assertEquals(30 to 40, size(call { module().cropOverlayScreen(10.0, 20.0, 30.0, 40.0, it) }.value))
    assertEquals(10 to 10, size(call { module().cropOverlayScreen(90.0, 70.0, 50.0, 50.0, it) }.value))
    assertTrue((call { module().saveOverlayScreen(0.0, 0.0, 50.0, 50.0, it) }.value as String).startsWith("content://media/"))
    call { module().discardOverlayScreen(it) }
    assertFalse(screen.exists())
    assertEquals("NO_CAPTURE", call { module().cropOverlayScreen(0.0, 0.0, 10.0, 10.0, it) }.code)
    assertEquals("NO_CAPTURE", call { module().saveOverlayScreen(0.0, 0.0, 10.0, 10.0, it) }.code)
    service.destroy()
  }

  @Test
  fun dressedPetDrawsEachOutfitAndAccessoryButNothingForDrLinaOrThePlainLook() {
    val plain = pixels(dressed("kito", "everyday", "none"))
    for (avatar in listOf("amani", "kito", "luma", "miri")) {
      val looks = listOf("casual" to "none", "formal" to "none", "everyday" to "glasses", "everyday" to "hat").map { (outfit, accessory) -> pixels(dressed(avatar, outfit, accessory)) }
      looks.forEach { assertFalse("$avatar", it.contentEquals(plain)) }
      assertEquals("$avatar looks differ", 4, looks.map { it.toList() }.toSet().size)
    }
    assertTrue(pixels(dressed("drlina", "formal", "hat")).contentEquals(plain))
  }
}
