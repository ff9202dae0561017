/*
 * Tracks the device location, compass heading and a street address as Compose state that UI code
 * can read. start() registers the rotation-vector sensor and, if permission is held, asks every
 * enabled provider for updates; relocate() repeats that request, or calls start() when it has not
 * run yet. Each location, whether last known, streamed or one-shot, goes through accept(), which
 * may skip a non-GPS result and otherwise publishes the fix and passes it to maybeGeocode().
 * Geocoding runs on a background coroutine and is skipped when the position has barely moved.
 * stop() cancels the request, removes both listeners and cancels pending geocoding.
 */
package com.obvovik.guanjiwaiqin.util.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 系统定位监听 + 罗盘方位角。
 *   • LocationManager（GPS/网络）订阅 — 含 getLastKnownLocation
 *   • 旋转矢量传感器 → 罗盘方位角
 *   • Geocoder 反地理 → 街道地址
 */
class LocationMonitor(private val context: Context) {

    var state: LocateState by mutableStateOf(LocateState.IDLE)
        private set
    var fix: GeoFix? by mutableStateOf(null)
        private set
    var heading: Float? by mutableStateOf(null)
        private set
    var address: String? by mutableStateOf(null)
        private set
    var failReason: String? by mutableStateOf(null)
        private set

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Handle for the one-shot getCurrentLocation request; it is cancelled before each new request
     * and on stop().
     */
    private var freshRequest: CancellationSignal? = null

    /**
     * Guards start() and stop() against running twice; sensorRegistered stops repeated
     * ensureListeners() calls from registering the sensor again.
     */
    private var started = false
    private var sensorRegistered = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var geoJob: Job? = null
    /**
     * Coordinates last sent to the geocoder, used to skip lookups for nearby fixes; cleared on
     * stop() so the next fix is geocoded again.
     */
    private var geocodedFor: Pair<Double, Double>? = null

    /**
     * Any exception from the provider query counts as disabled.
     */
    fun locationServiceEnabled(): Boolean = runCatching {
        locationManager.getProviders(true).isNotEmpty()
    }.getOrDefault(false)

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** 强制重定位 — 重新扫描全部 provider。 */
    fun relocate() {
        if (!started) { start(); return }
        ensureListeners()
        if (!hasLocationPermission()) { state = LocateState.DENIED; return }
        // An existing fix stays visible as OK while refreshing; LOCATING is shown only when
        // nothing is known yet.
        state = if (fix == null) LocateState.LOCATING else LocateState.OK
        failReason = null
        requestFreshFix()
    }

    fun start() {
        if (started) return
        started = true
        ensureListeners()
    }

    /** stop() 释放。*/
    fun stop() {
        if (!started) return
        started = false
        freshRequest?.cancel(); runCatching { locationManager.removeUpdates(locationListener) }
        runCatching { sensorManager.unregisterListener(sensorListener) }; sensorRegistered = false
        // cancelChildren leaves the SupervisorJob itself active, so a later start() can still
        // launch geocoding in the same scope.
        geoJob?.cancel(); geocodedFor = null; scope.coroutineContext.cancelChildren()
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
            val r = FloatArray(9)
            val o = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(r, event.values)
            SensorManager.getOrientation(r, o)
            // getOrientation gives the azimuth o[0] in radians from -π to π; adding 360 before the
            // modulo maps the degrees into 0–360, e.g. -90 becomes 270.
            heading = ((Math.toDegrees(o[0].toDouble()).toFloat() + 360f) % 360f)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val locationListener = object : LocationListener {
        // Streamed updates take the same path as last-known and one-shot results.
        override fun onLocationChanged(l: Location) = accept(l)
        @Deprecated("required by interface")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private fun ensureListeners() {
        if (!sensorRegistered) {
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            // Without a rotation-vector sensor, heading stays null and registration is tried again
            // on the next call.
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
                sensorRegistered = true
            }
        }
        // The sensor is registered before the permission check, so heading works even without
        // location permission.
        if (!hasLocationPermission()) {
            state = LocateState.DENIED
            return
        }
        if (fix == null) state = LocateState.LOCATING
        failReason = null
        requestFreshFix()
    }

    @SuppressLint("MissingPermission")
    private fun requestFreshFix() {
        // Clearing the previous one-shot request and updates keeps the listener from being
        // registered twice.
        freshRequest?.cancel()
        runCatching { locationManager.removeUpdates(locationListener) }
        val providers = runCatching { locationManager.getProviders(true) }.getOrNull().orEmpty()
        if (providers.isEmpty()) {
            // Failure is reported only when there is no fix; an older fix stays OK.
            if (fix == null) { state = LocateState.FAILED; failReason = "系统定位未开启。请打开手机定位开关后再试" }
            return
        }
        // Seeds the fix at once from the newest cached location before any fresh update arrives.
        lastKnown()?.let { accept(it) }
        var registered = false
        for (p in providers) {
            // Zero interval and zero distance request every update, delivered on the main looper;
            // registered is true if any provider accepted.
            if (runCatching { locationManager.requestLocationUpdates(p, 0L, 0f, locationListener, Looper.getMainLooper()) }.isSuccess) registered = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Prefers GPS, then network, then the first enabled provider, e.g. [passive, network]
            // picks network.
            val target = providers.firstOrNull { it == LocationManager.GPS_PROVIDER }
                ?: providers.firstOrNull { it == LocationManager.NETWORK_PROVIDER }
                ?: providers.first()
            val signal = CancellationSignal().also { freshRequest = it }
            runCatching { locationManager.getCurrentLocation(target, signal, ContextCompat.getMainExecutor(context)) { loc -> if (loc != null) accept(loc) } }
        }
        // On R and above FAILED is not set here, because the one-shot request may still deliver a
        // location.
        if (!registered && fix == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            state = LocateState.FAILED
            failReason = "定位服务不可用，请开启系统定位后重试"
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnown(): Location? = buildList {
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            runCatching { locationManager.getLastKnownLocation(p) }.getOrNull()?.let { add(it) }
        }
    }.maxByOrNull { it.time }

    private fun accept(l: Location) {
        val cur = fix
        val candGps = l.provider == LocationManager.GPS_PROVIDER
        val curGps = cur?.provider == LocationManager.GPS_PROVIDER
        // 30 秒内的 GPS 结果不被非 GPS 结果覆盖
        if (cur != null && curGps && !candGps && System.currentTimeMillis() - cur.timestamp < 30_000L) return
        // Missing accuracy becomes Float.MAX_VALUE, a missing time becomes the current clock, and
        // a missing provider becomes "unknown".
        val newFix = GeoFix(l.latitude, l.longitude, if (l.hasAltitude()) l.altitude else null, if (l.hasAccuracy()) l.accuracy else Float.MAX_VALUE, if (l.time > 0) l.time else System.currentTimeMillis(), l.provider ?: "unknown")
        fix = newFix
        state = LocateState.OK
        failReason = null
        maybeGeocode(newFix)
    }

    private fun maybeGeocode(loc: GeoFix) {
        // 距上次反地理不足约 50 米时不重复查询
        geocodedFor?.let { (lat, lng) ->
            val dLa = (loc.latitude - lat) * 111_000; val dLn = (loc.longitude - lng) * 111_000
            if (dLa * dLa + dLn * dLn < 2500) return
        }
        // Set before the lookup finishes, so a failed lookup is not retried until the position
        // moves about 50 m.
        geocodedFor = loc.latitude to loc.longitude
        // Clearing the address keeps the old street from showing while the new lookup runs.
        address = null
        geoJob?.cancel()
        geoJob = scope.launch {
            @Suppress("DEPRECATION")
            val list = runCatching { Geocoder(context, Locale.CHINA).getFromLocation(loc.latitude, loc.longitude, 1) }.getOrNull()
            val a = list?.firstOrNull()
            val full = a?.getAddressLine(0)
            // Prefers the first full address line, otherwise joins the non-blank thoroughfare,
            // sub-locality and locality with no separator; a blank result becomes null.
            address = (full ?: a?.let { listOf(it.thoroughfare, it.subLocality, it.locality).filter { s -> !s.isNullOrBlank() }.joinToString("") })
                ?.takeIf { it.isNotBlank() }
        }
    }
}
