package cool.blaster.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

import kotlin.math.sqrt

/**
 * Reports a shake of the device: the accelerometer reads more than 2.5 g at least three times
 * within half a second. After a shake, the next one is reported no sooner than a second later.
 */
class ShakeDetector(private val listener: Listener) : SensorEventListener {

    interface Listener {
        fun onShake()
    }

    private var sensorManager: SensorManager? = null
    private var firstPeakAt = 0L
    private var peaks = 0
    private var lastShakeAt = 0L

    /**
     * False when the device has no accelerometer.
     */
    fun start(sensorManager: SensorManager): Boolean {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return false
        this.sensorManager = sensorManager
        return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (gForce < 2.5f) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        if (now - firstPeakAt > 500) {
            firstPeakAt = now
            peaks = 0
        }
        peaks++
        if (peaks >= 3 && now - lastShakeAt > 1000) {
            lastShakeAt = now
            peaks = 0
            listener.onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
