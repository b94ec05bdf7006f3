/*
 * Checks what Dart's commands publish to the dispatch server once the driver has signed in with
 * plate abc123 and a position. Each command must answer "ok", and its message is read from the
 * broker by topic and compared as JSON text, so key order and omitted keys matter. The list tests
 * also publish server answers and check that they reach Dart.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.utils.KeysManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dart's commands that the driver publishes to the dispatch server. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest : AppTestBase() {

    @Before
    fun signIn() {
        login()
        device.location(4.6097, -74.0817)
        // watch is lazy; naming it here creates it before any command runs, rather than at the
        // first published() call.
        watch
    }

    private fun command(method: String, args: Map<String, Any>? = null) = assertEquals("ok", device.call(method, args))

    @Test
    fun assignmentAnswers() {
        command("accept-service", mapOf("serviceId" to 101))
        command("reject-service", mapOf("serviceId" to 102))
        command("reject-service-by-time", mapOf("serviceId" to 103))
        // The three answers go to one topic in call order, with the plate uppercased and the same
        // acceptance type.
        assertEquals(listOf(101 to "ACEPTADO", 102 to "RECHAZADO", 103 to "RECHAZADO_POR_TIEMPO").map { (id, answer) ->
            """{"type":"VSAA","vehicle":"ABC123","serviceId":$id,"serviceAssignmentAnswer":"$answer","serviceAcceptanceType":"ASIGNACION"}"""
        }, published("service-asignment-topic", 3))
    }

    @Test
    fun offersAreAcceptedWithThePlateAndPosition() {
        // An offer of type OF is published back as OFA, with the plate and the position set in
        // signIn.
        command("accept-offer", mapOf("offer" to mapOf("serviceId" to 104, "type" to "OF", "direccion" to "Calle 1")))
        command("accept-scheduled-service", mapOf("offer" to mapOf("serviceId" to 105, "type" to "SSI")))
        val offer = published("offer-topic").single()
        assertTrue(offer, offer.contains(""""serviceId":104,""") && offer.contains(""""vehiculo":"ABC123",""") &&
            offer.contains(""""direccion":"Calle 1",""") && offer.contains(""""type":"OFA",""") &&
            offer.contains(""""latitudAceptacion":4.6097,"longitudAceptacion":-74.0817"""))
        // Scheduled services go to their own topic and keep their type SSI.
        val scheduled = published("scheduled-topic").single()
        assertTrue(scheduled, scheduled.contains(""""serviceId":105,""") && scheduled.contains(""""type":"SSI","""))
    }

    @Test
    fun serviceLifeIsReported() {
        command("start-service", mapOf("serviceId" to 101))
        command("postpone-service", mapOf("serviceId" to 101, "time" to 5))
        command("cancel-service", mapOf("serviceId" to 106))
        // Dart's distance becomes valorTaximetro and serviceAmount becomes valorServicio; cancel
        // carries reason 2 although the command gave none.
        command("finish-service", mapOf("serviceId" to 101, "serviceAmount" to 12000, "distance" to 3400, "recalculate" to true))
        val head = """{"type":"VSM","vehicle":"ABC123","latitude":4.6097,"longitude":-74.0817,"serviceId":"""
        assertEquals(listOf(
            """${head}101,"serviceOperation":"INICIAR"}""",
            """${head}101,"serviceOperation":"POSPONER","servicePostponeTime":5}""",
            """${head}106,"serviceOperation":"CANCELAR","serviceCancelReason":2}""",
            """${head}101,"serviceOperation":"FINALIZAR","taximetro":true,"valorTaximetro":3400,"valorServicio":12000}"""),
            published("service-management-topic", 4))
        // After finishing, the stored status goes back to SIN_INICIAR and the service id to
        // finalize to 0; the test waits for the status rather than reading it at once.
        device.waitFor { KeysManager.GetServiceStatus() == "SIN_INICIAR" }
        assertEquals(0L, KeysManager.GetServiceIdFinalize())
        assertEquals("SIN_INICIAR", KeysManager.GetServiceStatus())
    }

    @Test
    fun startedServiceIsStoredAsStarted() {
        command("start-service", mapOf("serviceId" to 101))
        assertTrue(device.waitFor { KeysManager.GetServiceStatus() == "INICIADO" })
    }

    @Test
    fun chatAndCalls() {
        command("send-message", mapOf("serviceId" to 101, "message" to "Llego en 5"))
        command("send-message-near", mapOf("serviceId" to 101))
        command("call-user", mapOf("serviceId" to 101))
        command("call-user-reject", mapOf("serviceId" to 101))
        // The chat message has no type key, unlike the other messages here.
        assertEquals("""{"serviceId":101,"message":"Llego en 5","vehicle":"ABC123"}""", published("chat-topic").single())
        assertEquals("""{"type":"VN","vehicle":"ABC123","serviceId":101}""", published("near-topic").single())
        assertEquals(listOf("CALL", "REJECTEDCALL").map { """{"type":"VCUM","vehicle":"ABC123","status":"$it","serviceId":101}""" },
            published("call-topic", 2))
    }

    @Test
    fun listsAreAskedForAndTheirAnswersReachDartWhole() {
        command("scheduled-service")
        command("finance-list")
        assertTrue(published("scheduled-topic").single().contains(""""vehiculo":"ABC123","""))
        // The finance request carries only vehicle, while the scheduled request uses the key
        // vehiculo.
        assertEquals("""{"vehicle":"ABC123"}""", published("finance-topic").single())

        val finances = """[{"fecha":"2026-12-01","valor":15000,"concepto":"Recarga","saldo":{"total":3}}]"""
        device.publish("ABC123-finances", finances)
        // The finance answer, nested object included, reaches Dart as the same text it was
        // published with.
        assertEquals(finances, toDart("finance-list").single())
        device.publish("ABC123-scheduled", """[{"serviceId":7,"type":"SSI","direccion":"Cra 7","fecha":1765000000000}]""")
        val offers = toDart("scheduled-service").single()
        // The scheduled answer is checked in parts; its fecha stays a plain number.
        assertTrue(offers, offers.startsWith("""[{"serviceId":7,""") && offers.contains(""""direccion":"Cra 7",""") &&
            offers.contains(""""fecha":1765000000000,"""))
    }

    @Test
    fun eachAlarmReceiverBroadcastChecksTheVersion() {
        // An alarm broadcast publishes the version message, with the access code 7788 as
        // driverCode and the IMEI from sign-in.
        device.broadcast("alarm")
        assertEquals("""{"type":"VD","vehicle":"ABC123","driverCode":"7788","imei":"$IMEI","version":"6.9.6","plataformaId":1,"sistemaOperativo":"35"}""",
            published("version-topic").single())
    }
}
