package com.calberix.Healio

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class CompanionBubbleActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing actions extra gives an empty list, which leaves only the trailing open row.
    val actions = intent.getStringArrayExtra(EXTRA_ACTIONS)?.toList().orEmpty()
    val privacy = intent.getStringExtra(EXTRA_PRIVACY) ?: "hide_details"
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(28, 32, 28, 28)
      setBackgroundColor(Color.rgb(5, 22, 31))
    }
    content.addView(TextView(this).apply {
      text = "DrLina"
      setTextColor(Color.WHITE)
      textSize = 23f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
    })
    content.addView(TextView(this).apply {
      // Only the exact value ready_only changes the subtitle; a missing extra defaults to
      // hide_details, and any other value gets the longer line.
      text = if (privacy == "ready_only") "Ready when you are." else "A private companion for your next step."
      setTextColor(Color.rgb(186, 230, 253))
      textSize = 14f
      setPadding(0, 6, 0, 18)
    })
    actions.forEach { action -> content.addView(actionButton(action)) }
    content.addView(actionButton("open"))
    setContentView(content)
  }

  private fun actionButton(action: String): View = TextView(this).apply {
    // Keys absent from ACTION_LABELS fall back to the open label, but the click still sends the
    // original key in the URI.
    text = ACTION_LABELS[action] ?: "Open DrLina"
    setTextColor(Color.rgb(207, 250, 254))
    textSize = 15f
    gravity = Gravity.CENTER_VERTICAL
    setPadding(18, 16, 18, 16)
    setBackgroundColor(Color.rgb(12, 61, 75))
    val params = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    )
    params.bottomMargin = 10
    layoutParams = params
    setOnClickListener { openDrLina(action) }
  }

  private fun openDrLina(action: String) {
    val intent = Intent(this, MainActivity::class.java).apply {
      this.action = Intent.ACTION_VIEW
      data = Uri.parse("drlina://companion?action=$action")
      // Together these flags make Android bring up an existing MainActivity in the task and close
      // the activities above it, rather than stacking a second copy.
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(intent)
  }

  companion object {
    const val EXTRA_ACTIONS = "drlina_companion_actions"
    const val EXTRA_PRIVACY = "drlina_companion_privacy"
    /** Button labels by action key, shared with the floating pet's buttons. */
    val ACTION_LABELS = mapOf(
      "screenshot" to "Ask about a screenshot",
      "voice" to "DrLina Voice",
      "check_in" to "Daily check-in",
      "medications" to "Medication question",
      "visit" to "Prepare for a visit",
      "journey" to "Continue care journey",
      "open" to "Open DrLina"
    )
  }
}
