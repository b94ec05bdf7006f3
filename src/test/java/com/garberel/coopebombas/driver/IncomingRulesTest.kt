/*
 * Feeds JSON straight into MQTTCallback.messageArrived, with no broker, and records what it posts
 * on the default EventBus through this class's two subscribers. Before each test, signedIn stores
 * a plate, IMEI, position and AVAILABLE status, then registers the subscribers. Each check asks
 * arrive whether the message was posted, and some also read the notification it left.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.enums.VehicleStatus
import com.garberel.coopebombas.driver.mqtt.MQTTCallback
import com.garberel.coopebombas.driver.pojo.AnswerPJO
import com.garberel.coopebombas.driver.pojo.OfferPJO
import com.garberel.coopebombas.driver.utils.KeysManager
import com.garberel.coopebombas.driver.utils.MobileStatus
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager
import android.content.Context

/** The rules MQTTCallback applies to what arrives, before anything reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class IncomingRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled only by the subscribers below. arrive clears it before each message, so it holds just
     * what that one message produced.
     */
    private val posted = mutableListOf<Any>()

    @Subscribe
    fun onOffer(offer: OfferPJO) { posted += offer }

    @Subscribe
    fun onAnswer(answer: AnswerPJO) { posted += answer }

    @Before
    fun signedIn() {
        // Comes before the setters, which store the plate, IMEI and position that the offer and
        // logout rules compare against.
        KeysManager.SetSharedPreferencesContext(app)
        KeysManager.SetPlaca("ABC123")
        KeysManager.SetImei("356938035643809")
        KeysManager.SetLatitud(4.6097f)
        KeysManager.SetLongitud(-74.0817f)
        MobileStatus.setStatus(VehicleStatus.AVAILABLE)
        MQTTCallback.withContext(app)
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    /**
     * Returns true when messageArrived posted at least one event. A message dropped by a rule
     * posts nothing and gives false.
     */
    private fun arrive(topic: String, json: String): Boolean {
        posted.clear()
        MQTTCallback.messageArrived(topic, MqttMessage(json.toByteArray()))
        return posted.isNotEmpty()
    }

    /**
     * Builds an OF offer around the stored position. The default lat 4.61 is about 33 m north of
     * 4.6097, and the client longitude -74.082 is about 33 m west, so only the argument under test
     * decides the result.
     */
    private fun offer(type: Int?, radius: Int = 3000, lat: Double = 4.61, excluded: String = "[]") = arrive("offer",
        """{"type":"OF","serviceId":9,"tipoServicioVehiculoId":$type,"radioBusqueda":$radius,"latitudCliente":$lat,"longitudCliente":-74.082,"vehiculosExcluidosParaOferta":$excluded}""")

    /**
     * The notification posted under id 23943, or null when none was posted.
     */
    private val notification get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(23943)

    @Test
    fun offerServiceTypes() {
        // With stored type 3, offers of type 1 and 3 pass, while 4, 2 and a missing type are
        // dropped. With type 4, types 1 and 4 pass and 3 is dropped. So type 1 reaches either
        // vehicle and any other type must match.
        KeysManager.SetTipoServicioId(3)
        assertEquals(listOf(true, true, false, false, false), listOf(1, 3, 4, 2, null).map { offer(it) })
        KeysManager.SetTipoServicioId(4)
        assertEquals(listOf(true, false, true), listOf(1, 3, 4).map { offer(it) })
    }

    @Test
    fun offerRadiusStatusAndExclusion() {
        // lat 4.63 is 0.0203 degrees, some 2.26 km, north of the vehicle. That is inside a 3000 m
        // search radius and outside a 1000 m one.
        assertEquals(true, offer(1, radius = 3000, lat = 4.63))
        assertEquals(false, offer(1, radius = 1000, lat = 4.63))
        // An offer is dropped when the own plate is in the excluded list, even among other plates.
        assertEquals(false, offer(1, excluded = """["XYZ987","ABC123"]"""))
        assertEquals(true, offer(1, excluded = """["XYZ987"]"""))
        // Outside AVAILABLE status, an otherwise matching offer is dropped.
        MobileStatus.setStatus(VehicleStatus.IN_ASSIGNED_SERVICE)
        assertEquals(false, offer(1))
    }

    @Test
    fun versionNoticeUnlessOk() {
        // A VD message of OK posts nothing and leaves no notification. Any other text is both
        // posted and shown.
        assertEquals(false, arrive("ABC123", """{"type":"VD","message":"OK"}"""))
        assertNull(notification)
        assertEquals(true, arrive("ABC123", """{"type":"VD","message":"Actualiza la app"}"""))
        assertEquals("Actualiza la app", notification.extras.getString("android.text"))
    }

    @Test
    fun logoutOnlyForThisDevice() {
        // A LOGOUT for another IMEI is ignored. One for this device's IMEI shows a notification
        // and posts an AnswerPJO, both carrying a text that names the plate.
        assertEquals(false, arrive("ABC123", """{"type":"LOGOUT","imei":"111111111111111"}"""))
        assertNull(notification)
        assertEquals(true, arrive("ABC123", """{"type":"LOGOUT","imei":"356938035643809"}"""))
        assertEquals("Sesion terminada otro conductor ingreso con la placa ABC123", notification.extras.getString("android.text"))
        assertEquals("Sesion terminada otro conductor ingreso con la placa ABC123", (posted.single() as AnswerPJO).message)
    }
}
