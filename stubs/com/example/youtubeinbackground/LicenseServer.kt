/*
 * Stand-in for the app's licence server, which can't be reached from here. It always refuses:
 * the start-up check finds no licence and every activation request is turned down.
 */
package com.example.youtubeinbackground

internal class LicenseAnswer(val valid: Boolean, val message: String)

internal object LicenseServer {
    private const val REFUSAL = "The licence server refused the request: no licence is registered for this device."

    fun check(deviceId: String): LicenseAnswer = refuse()

    fun activate(deviceId: String, phone: String, code: String): LicenseAnswer = refuse()

    private fun refuse(): LicenseAnswer {
        // Stands for the network round trip of the real server.
        Thread.sleep(1_000L)
        return LicenseAnswer(false, REFUSAL)
    }
}
