/*
 * Robolectric tests of internal pieces of a barcode-capture SDK. They cover per-device camera
 * quirks that rewrite Camera.Parameters, ViewTransform mapping quadrilaterals between view sizes
 * and rotations, unit-to-pixel conversion, the corner control layouts, a spring animator for view
 * translation, and an SDK level check. Small helpers build the inputs: cameraParams, square and
 * assertQuad. The animator test pauses the Choreographer and steps the main looper so that frames
 * arrive one at a time.
 */
package com.belritra.datacapture

import android.hardware.Camera
import android.os.Build
import android.os.Looper
import android.util.SizeF
import android.view.Surface
import android.view.View
import android.widget.RelativeLayout
import com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay.DataCaptureViewSize
import com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay.PointSpringAnimator
import com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay.TrackedBarcodeOverlayInfo
import com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay.ViewTransform
import com.belritra.datacapture.core.common.geometry.FloatWithUnit
import com.belritra.datacapture.core.common.geometry.MeasureUnit
import com.belritra.datacapture.core.common.geometry.Point
import com.belritra.datacapture.core.common.geometry.Quadrilateral
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.algiz.Algiz8CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.glass.Glass1CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.glass.Nexus5CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.htc.HtcOneXCameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.mha.MhaL29CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.moto.MotoG4CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.quirks.st5i.St5iCameraQuirk
import com.belritra.datacapture.core.internal.module.source.NativeCameraApi
import com.belritra.datacapture.core.internal.module.ui.control.layout.BottomRightControlLayout
import com.belritra.datacapture.core.internal.module.ui.control.layout.TopLeftControlLayout
import com.belritra.datacapture.core.internal.module.ui.control.layout.TopRightControlLayout
import com.belritra.datacapture.core.internal.sdk.utils.isAtLeastAndroidVersion
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class BarcodeInternalsTest {

    /**
     * Opens camera 0 through the Robolectric camera shadow and overrides the given keys, so each
     * quirk starts from exactly these values.
     */
    private fun cameraParams(vararg values: Pair<String, String>) =
        Camera.open(0).parameters.apply { values.forEach { (key, value) -> set(key, value) } }

    /**
     * getPreviewFpsRange fills the array as [min, max], in frames per second times 1000.
     */
    private fun fpsRange(params: Camera.Parameters) = IntArray(2).also { params.getPreviewFpsRange(it) }

    @Test
    fun cameraQuirksApplyTheirParametersAndReportSettingsAndApi() {
        val glass = cameraParams("preview-size" to "720x1280")
        // The asserts show that Glass 1 writes the second float into the focus distance key, while
        // MotoG4 below writes the first.
        Glass1CameraQuirk.applyParameters(glass, 0.5f, 24f)
        assertArrayEquals(intArrayOf(30000, 30000), fpsRange(glass))
        assertEquals("1280x720", glass.get("preview-size"))
        assertEquals("24.0", glass.get(CameraQuirk.KEY_FOCUS_DISTANCE))

        val moto = cameraParams("focus-mode-values" to "auto,infinity")
        MotoG4CameraQuirk.applyParameters(moto, 0.5f, 24f)
        assertEquals("0", moto.get("sharpness"))
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, moto.focusMode)
        assertEquals("0.5", moto.get(CameraQuirk.KEY_FOCUS_DISTANCE))

        // Of the two ranges ending at 30000, the one with the lower minimum, 7000, is chosen.
        val nexus = cameraParams("preview-fps-range-values" to "(7000,30000),(15000,30000)")
        Nexus5CameraQuirk.applyParameters(nexus, 0.5f, 24f)
        assertArrayEquals(intArrayOf(7000, 30000), fpsRange(nexus))

        val mha = cameraParams()
        MhaL29CameraQuirk.applyParameters(mha, 0.5f, 24f)
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, mha.focusMode)

        // settings and cameraApi are read straight off the quirk objects, without applying any
        // parameters.
        assertTrue(HtcOneXCameraQuirk.settings.needsOrientationFlip)
        assertFalse(Glass1CameraQuirk.settings.supportsAutofocus)
        assertTrue(MhaL29CameraQuirk.settings.hasValidAutoFocusFrameRate)
        assertEquals(NativeCameraApi.CAMERA2, Algiz8CameraQuirk.cameraApi)
        assertEquals(NativeCameraApi.DEFAULT, St5iCameraQuirk.cameraApi)
    }

    @Test
    fun nexus5FallsBackToTheLowestRangeEndingAt30FpsElseToAutoFocus() {
        // Of the ranges ending at 30000, (10000,30000) has the lowest minimum. (5000,24000) starts
        // lower but ends at 24000, so it is passed over.
        val lowest = cameraParams("preview-fps-range-values" to "(15000,30000),(10000,30000),(5000,24000)")
        Nexus5CameraQuirk.applyParameters(lowest, 0.5f, 24f)
        assertArrayEquals(intArrayOf(10000, 30000), fpsRange(lowest))

        // No range here ends at 30000, so the preset range is kept and focus falls back to auto.
        val none = cameraParams(
            "preview-fps-range-values" to "(5000,24000)",
            "preview-fps-range" to "5000,24000",
            "focus-mode-values" to "auto"
        )
        Nexus5CameraQuirk.applyParameters(none, 0.5f, 24f)
        assertArrayEquals(intArrayOf(5000, 24000), fpsRange(none))
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, none.focusMode)
    }

    /**
     * Corners run clockwise from top-left in screen coordinates, with y growing downwards. A side
     * of 0 puts all four corners on one point.
     */
    private fun square(x: Float, y: Float, side: Float) = Quadrilateral(
        Point(x, y), Point(x + side, y), Point(x + side, y + side), Point(x, y + side)
    )

    /**
     * Compares all eight corner coordinates within 0.001, because transformed values may carry
     * floating-point rounding.
     */
    private fun assertQuad(expected: Quadrilateral, actual: Quadrilateral) {
        fun corners(q: Quadrilateral) = with(q) {
            listOf(topLeft, topRight, bottomRight, bottomLeft).flatMap { listOf(it.x, it.y) }.toFloatArray()
        }
        assertArrayEquals(corners(expected), corners(actual), 0.001f)
    }

    @Test
    fun viewTransformScalesAndRotatesBetweenViewSizes() {
        val wide = DataCaptureViewSize(SizeF(1000f, 500f), Surface.ROTATION_0)
        val quad = square(10f, 20f, 10f)
        // Equal size and rotation must return the shared identity instance, and applying it must
        // leave the quad equal to the input.
        assertSame(ViewTransform.getIdentity(), ViewTransform.create(wide, wide.copy()))
        assertEquals(quad, ViewTransform.create(wide, wide.copy()).apply(quad))

        val half = DataCaptureViewSize(SizeF(500f, 250f), Surface.ROTATION_0)
        // Going from 1000x500 to 500x250 halves both axes, so the side-10 square at (10, 20)
        // becomes a side-5 square at (5, 10).
        assertQuad(square(5f, 10f, 5f), ViewTransform.create(wide, half).apply(quad))
        val square = DataCaptureViewSize(SizeF(500f, 500f), Surface.ROTATION_0)
        // Narrowing only the width to 500, with the height ratio still 1, must leave the quad
        // unchanged rather than halve it.
        assertQuad(quad, ViewTransform.create(wide, square).apply(quad))
    }

    @Test
    fun rotationIsTargetMinusSourceAndTurnsClockwiseOnScreenAboutTheSourceCentre() {
        val upright = DataCaptureViewSize(SizeF(1000f, 500f), Surface.ROTATION_0)
        val turned = upright.copy(rotation = Surface.ROTATION_90)
        // A single point at (600, 250), which is 100 px right of the 1000x500 source's centre.
        val rightOfCentre = square(600f, 250f, 0f)
        // +90 degrees: right of the centre (500, 250) goes below it.
        assertQuad(square(500f, 350f, 0f), ViewTransform.create(upright, turned).apply(rightOfCentre))
        // -90 degrees: above it.
        assertQuad(square(500f, 150f, 0f), ViewTransform.create(turned, upright).apply(rightOfCentre))
    }

    @Test
    fun toPixelsConvertsEachUnitAndRejectsANullUnit() {
        with(TrackedBarcodeOverlayInfo) {
            // toPixels comes into scope through with(TrackedBarcodeOverlayInfo). Here it takes a
            // length of 1080 and a factor of 2.5. A fraction multiplies the length (0.5 × 1080 =
            // 540), pixels pass through unchanged, and dips multiply the factor (10 × 2.5 = 25).
            assertEquals(540f, FloatWithUnit(0.5f, MeasureUnit.FRACTION).toPixels(1080f, 2.5f), 0f)
            assertEquals(7f, FloatWithUnit(7f, MeasureUnit.PIXEL).toPixels(1080f, 2.5f), 0f)
            assertEquals(25f, FloatWithUnit(10f, MeasureUnit.DIP).toPixels(1080f, 2.5f), 0f)
            // A null unit throws IllegalStateException instead of falling back to any unit.
            assertThrows(IllegalStateException::class.java) { FloatWithUnit(1f, null).toPixels(1080f, 2.5f) }
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun controlLayoutsPlaceThemselvesAndTheirControlsInTheirCorner() {
        val context = RuntimeEnvironment.getApplication()
        // The parent adds no rules of its own, so each layout's corner placement comes from the
        // layout itself.
        val parent = RelativeLayout(context)
        val layouts = listOf(TopLeftControlLayout(context), TopRightControlLayout(context), BottomRightControlLayout(context))
        layouts.forEach { layout ->
            repeat(2) {
                // Each child measures exactly 100x100 px, so child offsets read directly as 100
                // plus margins, e.g. 132 = 100 + 32.
                layout.addView(object : View(context) {
                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(100, 100)
                })
            }
            parent.addView(layout)
        }
        // Measured and laid out as an exact 720x1280 area, the sizes the right and bottom asserts
        // subtract from.
        parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 720, 1280)

        // xhdpi: 16dp = 32 px, 24dp = 48 px, 54dp = 108 px.
        val (topLeft, topRight, bottomRight) = layouts
        // Top-left sits 16dp in from the left and 24dp down. Top-right mirrors this from the right
        // edge, and bottom-right sits 16dp from the right and 54dp from the bottom.
        assertEquals(listOf(32, 48), listOf(topLeft.left, topLeft.top))
        assertEquals(listOf(720 - 32, 48), listOf(topRight.right, topRight.top))
        assertEquals(listOf(720 - 32, 1280 - 108), listOf(bottomRight.right, bottomRight.bottom))
        // Top-left spaces its controls by an end margin, the right-hand ones by a start margin.
        assertEquals(listOf(0, 132), listOf(topLeft.getChildAt(0).left, topLeft.getChildAt(1).left))
        // In the right-hand layouts the first child also gets the 32 px start margin, which gives
        // 32 and then 32 + 100 + 32 = 164.
        assertEquals(listOf(32, 164), listOf(topRight.getChildAt(0).left, topRight.getChildAt(1).left))
        assertEquals(listOf(32, 164), listOf(bottomRight.getChildAt(0).left, bottomRight.getChildAt(1).left))
    }

    @Test
    fun pointSpringAnimatorMovesTheViewAndRetargetsWhileMoving() {
        val view = View(RuntimeEnvironment.getApplication())
        // The animator moves the view's translation towards a target, starting from the point
        // passed here.
        val animator = PointSpringAnimator(view, Point(0f, 0f))
        val looper = shadowOf(Looper.getMainLooper())
        // Frames follow the clock, one per 16 ms step, rather than all running at once.
        ShadowChoreographer.setPaused(true)
        // Each step advances the paused looper clock by 16 ms, so frames run one at a time.
        val frames = { count: Int -> repeat(count) { looper.idleFor(Duration.ofMillis(16)) } }

        animator.animateTo(Point(100f, 50f))
        frames(3)
        // After three steps (48 ms) the view must lie strictly between start and target, which
        // shows the move is animated rather than a jump.
        val halfway = view.translationX
        assertTrue(halfway > 0f && halfway < 100f)

        // The new target is on the other side of 0, so a positive translation one frame later can
        // only come from carrying on from the current position.
        animator.animateTo(Point(-40f, 20f))
        frames(1)
        // Retargeted from where it was, not restarted from the start point.
        assertTrue(view.translationX > 0f)
        // 300 steps, about 4.8 s, must let the spring settle within the 0.5 px tolerance checked
        // below.
        frames(300)
        assertEquals(-40f, view.translationX, 0.5f)
        assertEquals(20f, view.translationY, 0.5f)
    }

    @Test
    fun isAtLeastAndroidVersionComparesWithTheRunningSdk() {
        // Together these two asserts require the test runtime's SDK level to equal
        // VANILLA_ICE_CREAM exactly.
        assertTrue(isAtLeastAndroidVersion(Build.VERSION_CODES.VANILLA_ICE_CREAM))
        assertFalse(isAtLeastAndroidVersion(Build.VERSION_CODES.VANILLA_ICE_CREAM + 1))
    }
}
