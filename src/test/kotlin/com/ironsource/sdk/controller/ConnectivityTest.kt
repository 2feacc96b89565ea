/*
 * Robolectric tests of what controller x records in its sent list as its connectivity listener is
 * called, with F set and unset.
 */
package com.ironsource.sdk.controller

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    private val controller = x(RuntimeEnvironment.getApplication(), JSONObject())
    private val listener = controller.connectivityListener

    /**
     * The test expects, with F true, one message per call in call order, the info object to gain
     * connectionType cellular, and that object's JSON to be nested as a string inside
     * connectionInfo.
     */
    @Test
    fun changesReachTheControllerOnceReady() {
        controller.F = true
        listener.a()
        listener.a("wifi")
        val info = JSONObject().put("isMetered", false)
        listener.a("cellular", info)

        assertEquals("cellular", info.getString("connectionType"))
        assertEquals(
            listOf(
                """{"functionName":"deviceStatusChanged","params":{"connectionType":"none"}}""",
                """{"functionName":"deviceStatusChanged","params":{"connectionType":"wifi"}}""",
                """{"functionName":"connectionInfoChanged","params":{"connectionInfo":"{\"isMetered\":false,\"connectionType\":\"cellular\"}"}}"""
            ),
            controller.sent
        )
    }

    /**
     * The test expects nothing to be recorded while F is false, and nothing for a null info even
     * after F is set.
     */
    @Test
    fun nothingPassesWhileNotReadyAndANullInfoIsIgnored() {
        listener.a()
        listener.a("wifi")
        listener.a("wifi", JSONObject())
        controller.F = true
        listener.a("wifi", null)
        assertTrue(controller.sent.isEmpty())
    }
}
