package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.example.Device
import org.junit.After
import org.junit.Before

/** Starts the broker and the app; Dart signs in with login(). */
abstract class AppTestBase {
    lateinit var device: Device
    val printed = mutableListOf<String>()
    val watch by lazy { TestBroker.Watch() }

    @Before
    fun startApp() {
        TestBroker.start()
        device = Device { printed += it }
    }

    @After
    fun stopApp() {
        device.close()
        watch.close()
    }

    fun login(): Any? = device.call("init-service",
        mapOf("placa" to "abc123", "codigoAcceso" to "7788", "imei" to IMEI, "area" to 1))

    /** The messages published on [topic] once at least [count] have come. */
    fun published(topic: String, count: Int = 1): List<String> {
        device.waitFor { watch.on(topic).size >= count }
        return watch.on(topic)
    }

    /** The arguments of the calls native made to Dart under [method], once one has come. */
    fun toDart(method: String): List<String> {
        device.waitFor { device.nativeCalls.any { it.method == method } }
        return device.nativeCalls.filter { it.method == method }.map { it.arguments.toString() }
    }

    companion object {
        const val IMEI = "356938035643809"
    }
}
