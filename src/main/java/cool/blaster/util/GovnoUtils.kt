/*
 * Gathers device facts in one object: core count, total memory, battery level, a performance
 * class, a vendor check cached in preferences, a manufacturer check and a per-model sample-rate
 * flag. Plain vals are computed once, when the object is first touched, while battery and isMIUI
 * are getters that run again on every read. The performance class is lazy and is worked out on
 * first use from a sysfs file, the core count and the activity manager's memory class.
 * Application.context is dereferenced with !! during init, so touching the object before that
 * context is set throws.
 */
package cool.blaster.util

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import cool.ToggleControl
import cool.blaster.app.Application
import java.io.RandomAccessFile
import java.util.Locale

object GovnoUtils {
    /**
     * Bytes in one mebibyte: 1024 * 1024 = 1048576.
     */
    const val MB: Long = 1024L * 1024L
    val totalMemory = DeviceInfo.getTotalMemory()
    val CPU_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * Read once at init. The cast is nullable, and battery falls back to 100 when it is null.
     */
    private val batteryManager =
        Application.context!!.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    private val devicePerformanceClass: Type by lazy {
        // Max frequency of the first core in MHz, -1 if unknown
        var cpuFreq = -1
        try {
            val reader = RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")
            // The file holds one integer, so "1800000" becomes 1800 here. A missing line gives -1,
            // and a non-numeric line throws and leaves -1.
            cpuFreq = reader.readLine()?.let { it.toInt() / 1000 } ?: -1
            reader.close()
        } catch (ignore: Throwable) {}
        val androidVersion: Int = Build.VERSION.SDK_INT
        val cpuCount = CPU_COUNT
        val memoryClass: Int = (Application.context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        // LOW is tested first. For example, 4 cores, memoryClass 192 and cpuFreq 1200 match the
        // third clause. An unknown frequency of -1 never matches the third clause, but it does
        // satisfy cpuFreq <= 1600 in the fourth.
        if (cpuCount <= 2 || memoryClass <= 100 || cpuCount <= 4 && cpuFreq != -1 && cpuFreq <= 1250 || cpuCount <= 4 && cpuFreq <= 1600 && memoryClass <= 128 && androidVersion <= 21) {
            Type.LOW
        } else if (cpuCount >= 8 && memoryClass > 160 && (cpuFreq == -1 || cpuFreq > 1650)) {
            Type.HIGH
        } else Type.AVERAGE
    }
    /**
     * Charge capacity from BatteryManager, read again on each access. It is 100 when the service
     * is missing or the call throws.
     */
    val battery: Int
        get() {
            return try {
                if (batteryManager != null) {
                    batteryManager
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                } else 100
            } catch (ignore: Throwable) {
                100
            }
        }
    val isFrescoAnimationDisabled: Boolean
        get() = ToggleControl.isGovnoDevice

    // Cached in prefs: 0 - not checked yet, 1 - MIUI, 2 - not MIUI
    private val miUIKey = "is_miui"
    val isMIUI: Boolean
        get() {
            // State 0 runs the probes once and stores 1 or 2, so later reads take the cached
            // branches.
            when (getIntPref(miUIKey, 0)) {
                0 -> {
                    val intent = Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT)
                    val intent1 = Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                    val intent2 = Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT)
                    val intent3 = Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"))
                    // True if any of the four intents resolves to an activity on this device.
                    val resolveInfo = isIntentResolved(intent) || isIntentResolved(intent1) || isIntentResolved(intent2) || isIntentResolved(intent3)
                    if (resolveInfo) {
                        putIntPref(miUIKey, 1)
                    } else {
                        putIntPref(miUIKey, 2)
                    }

                    // A non-blank value for this system property overrides a stored 2 with 1. If
                    // reflection fails, the value stored from the intent probes stays.
                    try {
                        val kclass = Class.forName("android.os.SystemProperties")
                        val res = kclass.getMethod("get", String::class.java).invoke(kclass, "ro.miui.ui.version.code") as String?
                        if (res != null && !res.isBlank()) {
                            putIntPref(miUIKey, 1)
                        }
                    } catch (ignore: Throwable) {}
                    // Reads the property again, which now takes the stored 1 or 2 branch instead
                    // of probing a second time.
                    return isMIUI
                }
                1 -> {
                    return true
                }
                else -> return false
            }
        }
    /**
     * A null intent, a missing context or an activity that does not resolve all give false.
     */
    private fun isIntentResolved(intent: Intent?): Boolean {
        if (intent != null) {
            val packageManager = Application.context?.packageManager
            val resolveInfo = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                return true
            }
        }
        return false
    }
    /**
     * Fixed at init by comparing the manufacturer string in lower case.
     */
    val isHuawei: Boolean =
        "huawei" == Build.MANUFACTURER.lowercase(Locale.getDefault())

    // Models on which the 44100 Hz sample rate is treated as unsupported
    val isSampleRate44100Supported: Boolean = when (Build.MODEL) {
        "SNE-LX1" -> false
        "Redmi 9i" -> false
        "HUAWEI JAT-LX1" -> false
        "Redmi Note 8 Pro" -> false
        "RMX2180" -> false
        else -> true
    }

    /**
     * Ordered from weakest to strongest, as chosen by devicePerformanceClass.
     */
    enum class Type {
        LOW,
        AVERAGE,
        HIGH
    }
}
