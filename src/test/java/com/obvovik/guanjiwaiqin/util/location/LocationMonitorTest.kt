/*
 * Tests LocationMonitor with Robolectric's LocationManager and SensorManager shadows and a
 * Geocoder shadow whose answer each test sets. Covers permission denial, disabled location, and
 * fix and address updates under provider priority and a distance threshold. Also covers a restart
 * after stop and heading from a rotation vector. Addresses can arrive after the fix, so
 * awaitAddress polls for them.
 */
package com.obvovik.guanjiwaiqin.util.location

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import java.util.Locale

/** 每次新建的 Geocoder 都答同一个地址（LocationMonitor 每次查询都新建实例） */
@Implements(Geocoder::class)
class FixedGeocoder {
    /**
     * Replaces Geocoder.getFromLocation and ignores the coordinates and maxResults, so a test
     * chooses the address by setting answer before delivering a fix.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer

    companion object {
        /**
         * Volatile so a lookup on any thread sees the value the test wrote last.
         */
        @Volatile var answer: List<Address> = emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
class LocationMonitorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun granted() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun location(provider: String, lat: Double, lng: Double) = Location(provider).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }

    private fun geocoderAnswers(line: String) {
        FixedGeocoder.answer = listOf(Address(Locale.CHINA).apply { setAddressLine(0, line) })
    }

    /**
     * idle drains the main looper so the listener callbacks for the simulated location run before
     * the next assertion.
     */
    private fun deliver(l: Location) {
        locationManager.simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitAddress(monitor: LocationMonitor): String? {
        // Polls up to 200 times at 10 ms, about 2 seconds; on timeout it returns null so the
        // following assertEquals reports the miss.
        repeat(200) { monitor.address?.let { return it }; Thread.sleep(10) }
        return null
    }

    @Test
    fun noPermissionIsDenied() {
        val monitor = LocationMonitor(app)
        monitor.relocate()
        // No permission is granted here, so relocate ends in DENIED straight away, with no
        // location delivered.
        assertEquals(LocateState.DENIED, monitor.state)
    }

    @Test
    fun noProviderEnabledFails() {
        granted()
        // Permission is granted but location is switched off, which gives FAILED with a readable
        // reason rather than DENIED.
        locationManager.setLocationEnabled(false)
        val monitor = LocationMonitor(app)
        monitor.relocate()
        assertEquals(LocateState.FAILED, monitor.state)
        assertEquals("系统定位未开启。请打开手机定位开关后再试", monitor.failReason)
    }

    @Test
    fun locationGivesFixAndAddress() {
        granted()
        geocoderAnswers("北京市东城区东长安街")
        val monitor = LocationMonitor(app)
        monitor.relocate()
        deliver(location(LocationManager.GPS_PROVIDER, 39.9087, 116.3975))
        assertEquals(LocateState.OK, monitor.state)
        // The timestamp is taken from the fix itself, so only the other fields are really
        // compared.
        assertEquals(GeoFix(39.9087, 116.3975, null, 5f, monitor.fix!!.timestamp, LocationManager.GPS_PROVIDER), monitor.fix)
        assertEquals("北京市东城区东长安街", awaitAddress(monitor))

        // 30 秒内的 GPS 结果不被网络结果替换
        deliver(location(LocationManager.NETWORK_PROVIDER, 39.95, 116.45))
        // A delta of 0.0 demands the exact GPS latitude, which proves the network fix was dropped.
        assertEquals(39.9087, monitor.fix!!.latitude, 0.0)

        // 约 50 米内不再反地理；更远则重新查询
        geocoderAnswers("北京市东城区王府井大街")
        // From 39.9087 to 39.9089 is about 22 m north (0.0002 degrees at about 111 km each), plus
        // about 8 m east, so the address stays although the geocoder now answers differently.
        deliver(location(LocationManager.GPS_PROVIDER, 39.9089, 116.3976))
        assertEquals("北京市东城区东长安街", monitor.address)
        // About 590 m north and 1.07 km east of the first fix, over 1 km in all, so a new lookup
        // returns the new answer.
        deliver(location(LocationManager.GPS_PROVIDER, 39.9140, 116.4100))
        assertEquals("北京市东城区王府井大街", awaitAddress(monitor))

        // 停止后可再次定位与反地理
        monitor.stop()
        geocoderAnswers("北京市西城区西长安街")
        monitor.relocate()
        deliver(location(LocationManager.GPS_PROVIDER, 39.9070, 116.3700))
        // Getting the new answer shows the restarted monitor queries the geocoder again instead of
        // keeping the old address.
        assertEquals("北京市西城区西长安街", awaitAddress(monitor))
        monitor.stop()
    }

    @Test
    fun headingFromRotationVector() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Registering a rotation vector sensor gives start something to listen to.
        shadowOf(sensorManager).addSensor(sensor)
        val monitor = LocationMonitor(app)
        // start alone, without relocate or location permission, is enough for heading.
        monitor.start()
        // 绕 z 轴转 90°：方位角 -90° 即 270°
        val half = Math.toRadians(45.0)
        // A quaternion for a 90 degree turn about z: x and y are 0, and z and w are both sin 45 =
        // cos 45, about 0.7071.
        val values = floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        assertNotNull(monitor.heading)
        // The 0.5 degree tolerance allows for float rounding when the angle is derived from the
        // quaternion.
        assertEquals(270f, monitor.heading!!, 0.5f)
    }
}
