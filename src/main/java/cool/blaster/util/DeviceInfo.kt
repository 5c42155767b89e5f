package cool.blaster.util

import android.app.ActivityManager
import android.content.Context

import cool.blaster.app.Application

object DeviceInfo {

    /**
     * Total RAM in bytes, as the system reports it.
     */
    fun getTotalMemory(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        (Application.context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }
}
