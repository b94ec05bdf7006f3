package com.garberel.coopebombas.driver

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A mosquitto broker of the tests' own on a free port of this machine; the app's broker setting
 * points at it. stop() and start() make it refuse and accept again on the same port.
 */
object TestBroker {
    private const val PROPERTY = "driver.mqtt.broker"
    private val port = ServerSocket(0).use { it.localPort }
    private var broker: Process? = null

    fun start(): String {
        if (broker?.isAlive != true) {
            val conf = File.createTempFile("mosquitto", ".conf")
            conf.writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
            conf.deleteOnExit()
            val process = ProcessBuilder("mosquitto", "-c", conf.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            broker = process
            val end = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < end && runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
            System.setProperty(PROPERTY, "tcp://127.0.0.1:$port")
        }
        return System.getProperty(PROPERTY)
    }

    fun stop() {
        broker?.destroy()
        broker?.waitFor()
    }

    /** Records each message published on the broker as topic and payload. */
    class Watch : AutoCloseable {
        val messages = CopyOnWriteArrayList<Pair<String, String>>()
        private val client = MqttClient(start(), "watch-" + System.nanoTime(), MemoryPersistence())

        init {
            client.connect()
            client.subscribe("#") { topic, message -> messages += topic to String(message.payload) }
        }

        fun on(topic: String): List<String> = messages.filter { it.first == topic }.map { it.second }

        override fun close() {
            runCatching { client.disconnect() }
            client.close()
        }
    }
}
