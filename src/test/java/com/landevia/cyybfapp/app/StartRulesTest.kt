/*
 * Checks the start's helpers without MainActivity: the retry and scheduling objects, device-id
 * checks, RandomDigits, FKUtils' risk check and PermissionUtils' request order. Helpers that run
 * on their own loopers are driven by later, which moves Robolectric's clock and runs what came due
 * on every looper except the main one. Tests that set shared flags or statics put them back in
 * finally blocks, because those values outlive the test.
 */
package com.landevia.cyybfapp.app

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.geek.detection.DetectionEntry
import com.landevia.cyybfapp.utils.FKUtils
import com.landevia.cyybfapp.utils.PermissionUtils
import com.scholar.common.Kue.Companion.kue
import configs.Constants
import configs.sp
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import selviria.ad.util.RandomDigits
import utils.AppStartRetryer
import utils.DeviceIdentifiers
import utils.DeviceScheduler
import utils.RequestResultScheduler

/** The start's helpers. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The clock moves on; the helpers' threads run what came due. */
    private fun later(seconds: Long) {
        // The clock moves first so that delayed tasks inside the span are due when each looper is
        // idled; main-thread work is not run here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
    }

    @Test
    fun retriesUntilSuccessThenStops_aNewTaskCancelsTheOld() {
        var n = 0
        // The block returns true on its second run. After 122 s in total n is still 2, so nothing
        // runs after a success.
        AppStartRetryer.runWithRetry { ++n >= 2 }
        later(2)
        later(120)
        assertEquals(2, n)
        var old = 0
        // The old task ran once before the new call replaced it, and no retry of it came in the
        // next 20 s.
        AppStartRetryer.runWithRetry { old++; false }
        AppStartRetryer.runWithRetry { true }
        later(20)
        assertEquals(1, old)
    }

    @Test
    fun schedulersRunNowAndLater_replaceCancelsPending() {
        // A Vector is used because helper threads append to it; the result is sorted because the
        // order across threads is not fixed.
        val runs = java.util.Vector<String>()
        // "d" runs at once, before any clock move, and once more by later(1).
        DeviceScheduler.invokeAfter({ runs += "d" }, 0, 1000)
        assertEquals(listOf("d"), runs)
        RequestResultScheduler.replaceAndInvoke({ runs += "a" }, 1000)
        // The second call drops the pending "a", so only "b" runs after 1 s.
        RequestResultScheduler.replaceAndInvoke({ runs += "b" }, 1000)
        later(1)
        assertEquals(listOf("b", "d", "d"), runs.sorted())
    }

    @Test
    fun deviceIdsCountOnlyWhenNewAndValid() {
        // IDs such as "SERIAL_1" and "UUID_1" are rejected. loadDeviceIds reports true on the
        // fresh device, but with allowEmptyIds on and the invalid OAID saved it reports false.
        assertFalse(DeviceIdentifiers.isValidId("SERIAL_1") || DeviceIdentifiers.isValidId("UUID_1"))
        assertTrue(DeviceIdentifiers.loadDeviceIds(app))
        DeviceIdentifiers.allowEmptyIds = true
        try {
            kue.sp.edit().putString("OAID", "UUID_1").apply()
            assertFalse(DeviceIdentifiers.loadDeviceIds(app))
        } finally {
            DeviceIdentifiers.allowEmptyIds = false
        }
    }

    @Test
    fun randomDigits() {
        assertTrue(RandomDigits.randomDigits(8).matches(Regex("[0-9]{8}")))
        // Zero and negative lengths both give an empty string.
        assertEquals("", RandomDigits.randomDigits(0) + RandomDigits.randomDigits(-2))
    }

    @Test
    fun riskCheckCallsBackOnce_onlyPlusMinusOneIsBlack_channelGivesInnerQid() {
        var calls = 0
        try {
            // value -1 makes the device count as black, and 0.5 does not. Both are reset in
            // finally along with the detection.
            DetectionEntry.value = -1f
            FKUtils.setFirstInit(true)
            // Two initFk calls during the first init give no callback at once and exactly one
            // after 500 ms of main-looper time.
            repeat(2) { FKUtils.initFk(app) { calls++ } }
            assertEquals(0, calls)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(1, calls)
            assertTrue(FKUtils.isBlack())
            assertEquals(Constants.DEFAULT_QID, DetectionEntry.callback!!.getInternalQid())
            DetectionEntry.value = 0.5f
            // The channel is set on the package manager's stored info, so the next initFk reads
            // "huawei-123" and its internal qid becomes "123"; with no channel it is DEFAULT_QID.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString("WALLE_CHANNEL", "huawei-123") }
            FKUtils.initFk(app) {}
            assertFalse(FKUtils.isBlack())
            assertEquals("123", DetectionEntry.callback!!.getInternalQid())
        } finally {
            DetectionEntry.value = 0f
            FKUtils.releaseDetection()
        }
    }

    @Test
    fun permissionsFirstThenBattery_switchOnAsksNothing() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        Constants.AD_SWITCH_STATE = false
        PermissionUtils.checkAndRequestPermissions(a)
        // nextStartedActivityForResult removes the request it returns, so each call here sees only
        // the newest request. With the switch off, permissions are asked first; once
        // READ_PHONE_STATE is granted, the battery exemption is asked next.
        assertEquals(PermissionUtils.REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        PermissionUtils.checkAndRequestPermissions(a)
        assertEquals(PermissionUtils.REQUEST_BATTERY_OPTIMIZATION, shadowOf(a).nextStartedActivityForResult.requestCode)
        Constants.AD_SWITCH_STATE = true
        PermissionUtils.requestIgnoreBatteryOptimization(a)
        Constants.AD_SWITCH_STATE = false
        // null shows that the battery call made while the switch was on started nothing.
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }
}
