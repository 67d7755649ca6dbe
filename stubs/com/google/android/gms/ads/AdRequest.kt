// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): a request naming its test devices.
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {

    class Builder {
        private val testDevices = ArrayList<String>()

        fun addTestDevice(deviceId: String): Builder {
            testDevices.add(deviceId)
            return this
        }

        fun build(): AdRequest = AdRequest(ArrayList(testDevices))
    }
}
