/*
 * Publishes server messages on the test broker after login and checks what reaches Dart, read back
 * with toDart by the type name each was sent under. signIn logs in and sets the position 4.6097,
 * -74.0817, which the OF offer below lies close to.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.utils.KeysManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the dispatch server publishes reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class IncomingTest : AppTestBase() {

    @Before
    fun signIn() {
        login()
        device.location(4.6097, -74.0817)
    }

    @Test
    fun answersOnThePlateReachDart() {
        // Ten answer types that carry only a message. Each should reach Dart once, in publishing
        // order, followed by SMA and SRA.
        val types = listOf("LA", "SA", "SC", "IM", "VCR", "VP", "CCV", "UMCV", "UMRC", "SAC")
        for (type in types) device.publish("ABC123", """{"type":"$type","message":"m-$type"}""")
        device.publish("ABC123", """{"type":"SMA","serviceId":555}""")
        device.publish("ABC123", """{"type":"SRA","tipoServicioVehiculoId":3,"conductorId":"c-9"}""")
        assertTrue(device.waitFor { toDart("AnswerPJO").size == types.size + 2 })
        assertEquals(types + listOf("SMA", "SRA"), toDart("AnswerPJO").map { Regex(""""type":"(\w+)"""").find(it)!!.groupValues[1] })
        // Besides reaching Dart, SMA stores its serviceId and SRA stores its vehicle service type
        // and conductor id.
        assertEquals(555L, KeysManager.GetServiceId())
        assertEquals(3, KeysManager.GetTipoServicioId())
        assertEquals("c-9", KeysManager.GetConductorId())
    }

    @Test
    fun offersAndNoticesReachDart() {
        // These four offer types carry no type, radius or client position and still reach Dart. OF
        // needs those fields, and passes here because its client lies about 33 m from the vehicle,
        // well inside 3000 m.
        for (type in listOf("OFC", "SSI", "SSACA", "SSCA")) device.publish("offer", """{"type":"$type","serviceId":9,"vehiculo":"XYZ987"}""")
        device.publish("offer", """{"type":"OF","serviceId":10,"tipoServicioVehiculoId":1,"radioBusqueda":3000,"latitudCliente":4.61,"longitudCliente":-74.082}""")
        assertTrue(device.waitFor { toDart("OfferPJO").size == 5 })
        // General and per-plate notifications both reach Dart as the raw JSON that was published.
        device.publish("notificationMessage", """{"tipo":"AVISO","data":"a todos"}""")
        device.publish("ABC123-notificationMessagePlate", """{"tipo":"AVISO","data":{"texto":"solo ABC123"}}""")
        assertTrue(device.waitFor { toDart("NotificationPJO").size == 2 })
        assertEquals(listOf("""{"tipo":"AVISO","data":"a todos"}""", """{"tipo":"AVISO","data":{"texto":"solo ABC123"}}"""),
            toDart("NotificationPJO"))
    }

    @Test
    fun shiftUpdatesReachDartOnlyWhileStockpiledAtThatPoint() {
        // The first update, for acopio 5, comes before change-status with status 10 and acopioId
        // 5, and is dropped. After that change only acopio 5 passes, reshaped into event, turn and
        // type SZE.
        val update = { acopio: Int -> device.publish("nextShift", """{"evento":"TURNO","posicionTurno":2,"acopioId":$acopio,"object":{"zona":"norte"}}""") }
        update(5)
        device.call("change-status", mapOf("status" to 10, "acopioId" to 5))
        update(6)
        update(5)
        assertEquals(listOf("""{"event":"TURNO","turn":2,"type":"SZE"}"""), toDart("ShiftZoneUpdate"))
        // Waits half a second more to check that no second update arrives late.
        device.waitMs(500)
        assertEquals(1, toDart("ShiftZoneUpdate").size)
    }
}
