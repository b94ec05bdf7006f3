package com.garberel.coopebombas.driver

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * A mosquitto broker of the tests' own on a free port of this machine, started once per JVM; the
 * app's broker setting points at it.
 */
object TestBroker {
    private const val PROPERTY = "driver.mqtt.broker"

    fun start(): String = System.getProperty(PROPERTY) ?: synchronized(this) {
        val port = ServerSocket(0).use { it.localPort }
        val conf = File.createTempFile("mosquitto", ".conf")
        conf.writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
        conf.deleteOnExit()
        val broker = ProcessBuilder("mosquitto", "-c", conf.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { broker.destroy() })
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end && runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
        System.setProperty(PROPERTY, "tcp://127.0.0.1:$port")
        System.getProperty(PROPERTY)
    }
}
