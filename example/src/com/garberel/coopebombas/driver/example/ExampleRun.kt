/*
 * The example: starts the app under Robolectric and plays Dart's part from the CALLS file named by
 * -Dexample.calls, one JSON line each (call, wait, location, publish, view, broadcast).
 * Run by example/run, not by the tests.
 */
package com.garberel.coopebombas.driver.example

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric's runner supplies the Application and main looper that Device drives; the steps in
 * the CALLS file run in file order against one device.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Each line is parsed into a tree, and `args` is converted to plain Java maps, lists, strings
     * and numbers as the method channel carries them.
     */
    private val mapper = ObjectMapper()

    @Test
    fun run() {
        // Device prints what it observes through println, so its events interleave with the "> "
        // step lines and "< " answers.
        val device = Device(::println)
        for (line in File(System.getProperty("example.calls")).readLines()) {
            // A line that is not JSON makes readTree throw, which ends the run.
            if (line.isBlank()) continue
            val step = mapper.readTree(line)
            // The first matching key wins: a line with both "call" and "wait" is only a call.
            when {
                step.has("call") -> {
                    // With no "args" key, get returns null and convertValue yields null, so the
                    // command is sent without arguments.
                    val args = mapper.convertValue(step.get("args"), Any::class.java)
                    // path gives a missing node when "channel" is absent, and asText falls back to
                    // "driver".
                    val channel = step.path("channel").asText("driver")
                    println("> [$channel] ${step.get("call").asText()} $args")
                    println("< " + device.call(step.get("call").asText(), args, channel))
                }
                step.has("wait") -> {
                    println("> wait ${step.get("wait").asLong()} ms")
                    device.waitMs(step.get("wait").asLong())
                }
                step.has("location") -> {
                    val fix = step.get("location")
                    println("> location $fix")
                    // lat and lon are required; a missing speed reads as 0.0 and becomes 0f.
                    device.location(fix.get("lat").asDouble(), fix.get("lon").asDouble(), fix.path("speed").asDouble().toFloat())
                }
                step.has("gps") -> {
                    println("> gps ${step.get("gps").asBoolean()}")
                    device.setGps(step.get("gps").asBoolean())
                }
                step.has("publish") -> {
                    val publish = step.get("publish")
                    println("> publish ${publish.get("topic").asText()} ${publish.get("payload")}")
                    // The payload is serialized again as JSON text, so {"payload":"x"} publishes
                    // the quoted string "x". The 300 ms wait then lets the app receive it.
                    device.publish(publish.get("topic").asText(), mapper.writeValueAsString(publish.get("payload")))
                    device.waitMs(300)
                }
                step.has("view") -> {
                    val id = step.get("id").asInt()
                    // Absent keys print as empty text, so only the one given among alert, confirm
                    // and permission shows.
                    println("> view ${step.get("view").asText()} #$id ${step.path("alert").asText()}${step.path("confirm").asText()}${step.path("permission").asText()}")
                    when {
                        step.has("alert") -> device.pageDialog(id, "alert", step.get("alert").asText())
                        step.has("confirm") -> device.pageDialog(id, "confirm", step.get("confirm").asText())
                        step.has("permission") -> device.pagePermission(id, step.get("permission").asText())
                        else -> device.createView(step.get("view").asText(), id)
                    }
                }
                step.has("network") -> {
                    println("> network ${step.get("network").asText()}")
                    device.network(step.get("network").asText())
                }
                step.has("result") -> {
                    println("> result of ${step.get("result").asInt()}: ${step.get("code").asInt()}")
                    device.result(step.get("result").asInt(), step.get("code").asInt())
                }
                step.has("broadcast") -> {
                    println("> broadcast ${step.get("broadcast").asText()}")
                    device.broadcast(step.get("broadcast").asText())
                }
                step.has("background") -> {
                    println("> the driver leaves the app")
                    device.background()
                }
                step.has("lock") -> {
                    println("> the screen locks")
                    device.lock()
                }
                step.has("back") -> {
                    println("> back to the app")
                    device.back()
                }
                else -> println("? $line")
            }
        }
        // Services are destroyed in reverse start order, then the activity.
        device.close()
    }
}
