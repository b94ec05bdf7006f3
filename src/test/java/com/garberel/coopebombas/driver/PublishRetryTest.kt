/*
 * Publishes with no broker connection, so every attempt fails and only the error paths and their
 * timing are checked.
 */
package com.garberel.coopebombas.driver

import com.garberel.coopebombas.driver.enums.TopicName
import com.garberel.coopebombas.driver.mqtt.MQTTClient
import com.garberel.coopebombas.driver.mqtt.MQTTUtils
import com.garberel.coopebombas.driver.pojo.MessagePJO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PublishRetryTest {

    @Test
    fun withoutALinkEachTryWaitsASecondThenTheErrorComesOnce() {
        val successes = AtomicInteger()
        val errors = AtomicInteger()
        // With retries set to 2 there are three tries, a second apart. There is no error by 2.5 s
        // and exactly one by 4 s, while success never fires.
        MQTTUtils.publishAllMessage(MessagePJO(), TopicName.STATUS_TOPIC, { successes.incrementAndGet() }, { errors.incrementAndGet() }, 2)
        Thread.sleep(2_500)
        assertEquals("three tries, a second apart, before the error", 0, errors.get())
        Thread.sleep(1_500)
        assertEquals(1, errors.get())
        // With -1 there is no retry, and the error comes before the call returns.
        MQTTUtils.publishAllMessage(MessagePJO(), TopicName.STATUS_TOPIC, { successes.incrementAndGet() }, { errors.incrementAndGet() }, -1)
        assertEquals(2, errors.get())
        assertEquals(0, successes.get())
    }

    @Test
    fun aPublishThatCannotStartReportsItsError() {
        var error: Int? = -1
        // The error callback receives a code, which replaces the -1 start value.
        MQTTClient.publish(TopicName.STATUS_TOPIC.toString(), 0, ByteArray(0), {}, { error = it })
        assertNotEquals(-1, error)
    }
}
