/*
 * Draws outfit and accessory shapes on top of the pet bitmap that ImageView has already rendered.
 * The shapes are placed at per-avatar anchor points given in a 768-unit square, which is stretched
 * to the view's size. setLook stores the three ids and invalidates the view, so onDraw repaints
 * with the new look. One Paint is reused for every shape, and each shape is drawn inside its own
 * save/restore so its translate, rotate and scale do not carry over to the next.
 */
package com.calberix.Healio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.ImageView
import kotlin.math.hypot

internal class DressedPetImageView(context: Context) : ImageView(context) {
  private var avatarId = "drlina"
  private var outfitId = "everyday"
  private var accessoryId = "none"
  private val ink = Paint(Paint.ANTI_ALIAS_FLAG)

  fun setLook(avatar: String, outfit: String, accessory: String) {
    avatarId = avatar
    outfitId = outfit
    accessoryId = accessory
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Nothing is drawn for the drlina avatar, or for the everyday outfit with no accessory. An
    // avatar without an anchor row also returns before any canvas state is saved.
    if (avatarId == "drlina" || (outfitId == "everyday" && accessoryId == "none")) return
    // [outfitX, outfitY, outfitRotation, outfitScale, eyeLeftX, eyeLeftY, eyeRightX, eyeRightY,
    //  lensRadius, lensHalfHeight, eyeAngle, hatX, hatTopY, hatRotation, hatScale] in a 768 pt space.
    val anchor = when (avatarId) {
      "amani" -> floatArrayOf(390f, 345f, -4f, 0.78f, 330f, 170f, 430f, 127f, 37f, 31f, -23f, 390f, 72f, -4f, 0.78f)
      "miri" -> floatArrayOf(379f, 350f, 4f, 0.66f, 319f, 157f, 452f, 213f, 42f, 35f, 23f, 381f, 68f, 7f, 0.78f)
      "luma" -> floatArrayOf(404f, 498f, -3f, 1.0f, 329f, 338f, 505f, 281f, 51f, 43f, -18f, 397f, 118f, -10f, 1.0f)
      "kito" -> floatArrayOf(398f, 388f, -10f, 0.73f, 329f, 281f, 471f, 223f, 49f, 44f, -22f, 396f, 78f, -11f, 0.82f)
      else -> return
    }
    canvas.save()
    val scale = width.toFloat() / 768f
    val verticalScale = height.toFloat() / 768f
    // The axes scale independently: a 384x576 view gives 0.5 horizontally and 0.75 vertically, so
    // the anchors follow a non-square view.
    canvas.scale(scale, verticalScale)
    if (outfitId != "everyday") {
      canvas.save()
      canvas.translate(anchor[0], anchor[1])
      canvas.rotate(anchor[2])
      canvas.scale(anchor[3], anchor[3])
      ink.style = Paint.Style.FILL
      // Any outfit other than everyday or casual falls through to the second pair of shapes.
      if (outfitId == "casual") {
        ink.color = Color.rgb(216, 129, 101)
        canvas.drawPath(Path().apply { moveTo(-102f, -35f); quadTo(0f, -60f, 102f, -35f); lineTo(75f, 10f); quadTo(0f, 38f, -75f, 10f); close() }, ink)
        ink.color = Color.rgb(171, 82, 79)
        canvas.drawPath(Path().apply { moveTo(-57f, 10f); quadTo(0f, 38f, 57f, 10f); lineTo(4f, 108f); quadTo(-4f, 116f, -13f, 103f); close() }, ink)
      } else {
        ink.color = Color.rgb(241, 234, 218)
        canvas.drawPath(Path().apply { moveTo(-99f, -34f); quadTo(-50f, -55f, 0f, -18f); quadTo(50f, -55f, 99f, -34f); lineTo(64f, 24f); quadTo(18f, 21f, 0f, 5f); quadTo(-18f, 21f, -64f, 24f); close() }, ink)
        ink.color = Color.rgb(30, 76, 99)
        canvas.drawPath(Path().apply { moveTo(-35f, -25f); lineTo(0f, 0f); lineTo(35f, -25f); lineTo(20f, 33f); lineTo(16f, 104f); lineTo(0f, 126f); lineTo(-16f, 104f); lineTo(-20f, 33f); close() }, ink)
      }
      canvas.restore()
    }
    if (accessoryId == "glasses") {
      // Frame width is the distance between the eye centers. For amani, dx=100 and dy=-43 give
      // about 108.9, and the frame is centered at (380, 148.5) and then turned by the eye angle.
      val frameWidth = hypot(anchor[6] - anchor[4], anchor[7] - anchor[5])
      val lensRadius = anchor[8]
      val lensHalfHeight = anchor[9]
      canvas.save()
      canvas.translate((anchor[4] + anchor[6]) / 2f, (anchor[5] + anchor[7]) / 2f)
      canvas.rotate(anchor[10])
      ink.color = Color.rgb(218, 190, 127)
      ink.style = Paint.Style.STROKE
      ink.strokeWidth = 7f
      canvas.drawOval(-frameWidth / 2f - lensRadius, -lensHalfHeight, -frameWidth / 2f + lensRadius, lensHalfHeight, ink)
      canvas.drawOval(frameWidth / 2f - lensRadius, -lensHalfHeight, frameWidth / 2f + lensRadius, lensHalfHeight, ink)
      // The bridge spans the gap between the two lens ovals, with a floor of 8; for amani,
      // 108.9-74 gives about 34.9.
      val bridgeWidth = (frameWidth - lensRadius * 2f).coerceAtLeast(8f)
      val bridge = Path().apply { moveTo(-bridgeWidth / 2f, -5f); quadTo(0f, -15f, bridgeWidth / 2f, -5f) }
      canvas.drawPath(bridge, ink)
      val leftEdge = -frameWidth / 2f - lensRadius
      val rightEdge = frameWidth / 2f + lensRadius
      canvas.drawLine(leftEdge, -8f, leftEdge - 20f, -13f, ink)
      canvas.drawLine(rightEdge, -8f, rightEdge + 20f, -13f, ink)
      // The style goes back to FILL because the same Paint is used for the other shapes.
      ink.style = Paint.Style.FILL
      canvas.restore()
    } else if (accessoryId == "hat") {
      canvas.save()
      canvas.translate(anchor[11], anchor[12])
      canvas.rotate(anchor[13])
      canvas.scale(anchor[14], anchor[14])
      ink.style = Paint.Style.FILL
      ink.color = Color.rgb(26, 49, 66)
      canvas.drawPath(Path().apply { moveTo(-86f, 24f); lineTo(-66f, -85f); quadTo(0f, -116f, 66f, -85f); lineTo(86f, 24f); close() }, ink)
      ink.color = Color.rgb(207, 177, 110)
      canvas.drawRoundRect(-84f, -11f, 84f, 12f, 5f, 5f, ink)
      ink.color = Color.rgb(26, 49, 66)
      // The brim is drawn last, just below the base of the crown.
      canvas.drawOval(-152f, 26f, 152f, 68f, ink)
      canvas.restore()
    }
    canvas.restore()
  }
}
