package com.beldaren.remonlineowner

import android.os.SystemClock
import java.util.Locale
import java.util.TimeZone
import org.junit.rules.ExternalResource

/**
 * Test support: the device's time zone [zoneId] and the US locale for a test, put back after it, and the device's clock
 * (Robolectric's starts at 1970) at the real time, as DateUtils.isToday ("Today" / "Yesterday") needs.
 */
class DeviceTime(private val zoneId: String) : ExternalResource() {

    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    override fun before() {
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId))
        Locale.setDefault(Locale.US)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    override fun after() {
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
    }
}
