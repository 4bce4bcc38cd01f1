/*
 * Tests the client built by MqttClientBuilder against a real Moquette broker, started in memory on
 * a free local port before each test and stopped afterwards. Each test drives connectionState,
 * connect, disconnect, publish or subscribe and checks the outcome through Rx test observers or
 * blocking waits. A broker intercept handler records each unsubscribed topic filter, so tests can
 * see when the client really unsubscribes from the broker. A test that stops the broker itself
 * clears brokerRunning, so teardown does not stop it a second time.
 */
package com.pelberio.mqtt.client.rx

import com.pelberio.mqtt.client.rx.MqttClientWrapper.State
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptUnsubscribeMessage
import java.net.ServerSocket
import java.util.Properties
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttClientWrapperTest {
    private val broker = Server()
    /**
     * Chosen once when the test object is created, then used both for the broker and for the
     * clients.
     */
    private val port = freePort()
    private var brokerRunning = false
    /**
     * The broker's threads fill this queue, and tests read it with timed polls.
     */
    private val unsubscribed = LinkedBlockingQueue<String>()

    @BeforeTest
    fun startBroker() {
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
        }), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "unsubscribe-recorder"
            // Errors from the broker's session loop are ignored.
            override fun onSessionLoopError(error: Throwable) {}
            override fun onUnsubscribe(msg: InterceptUnsubscribeMessage) { unsubscribed.add(msg.topicFilter) }
        }))
        brokerRunning = true
    }

    @AfterTest
    fun stopBroker() {
        if (brokerRunning) broker.stopServer()
    }

    /**
     * The port parameter lets a test aim at a port where no broker listens.
     */
    private fun client(port: Int = this.port) = MqttClientBuilder().connectionUrl(scheme = "tcp", host = "127.0.0.1", port = port).build()

    private fun connected() = client().also { it.connect(MqttConnectOptions()).await() }

    @Test
    fun `build keeps the given client id, picks a random one otherwise, and needs connectionUrl`() {
        val id = UUID.randomUUID()
        val builder = MqttClientBuilder().connectionUrl(scheme = "tcp", host = "127.0.0.1", port = port)
        // A negative maxSimultaneousPublishRequests still builds, and the client keeps the id it
        // was given.
        assertEquals(id, builder.clientId(id).maxSimultaneousPublishRequests(-1).build().clientId)
        // Two builds without clientId give two different ids.
        assertNotEquals(client().clientId, client().clientId)

        val error = assertFailsWith<IllegalArgumentException> { MqttClientBuilder().build() }
        assertEquals("scheme, host and port must be set using MqttClientBuilder.connectionUrl()", error.message)
    }

    @Test
    fun `connectionState starts Disconnected, goes Connected on connect and Disconnected when the broker goes away`() {
        val client = client()
        // A new subscriber gets the current state at once, so Disconnected arrives before any
        // connect.
        val states = client.connectionState.test()
        states.assertValues(State.Disconnected)

        client.connect(MqttConnectOptions()).await()
        states.awaitCount(2).assertValues(State.Disconnected, State.Connected)

        broker.stopServer()
        // Clears the flag so stopBroker does not stop the server again.
        brokerRunning = false
        states.awaitCount(3).assertValues(State.Disconnected, State.Connected, State.Disconnected)
    }

    @Test
    fun `connect fails with the MqttException where no broker listens, and the state stays Disconnected`() {
        val client = client(port = freePort())
        client.connect(MqttConnectOptions()).test().awaitDone(5, TimeUnit.SECONDS).assertError(MqttException::class.java)
        // A fresh subscriber sees only Disconnected, so the failed connect emitted no Connected.
        client.connectionState.test().assertValues(State.Disconnected)
    }

    @Test
    fun `disconnect goes Disconnected, and a second disconnect completes too`() {
        val client = connected()
        client.disconnect().await()
        client.connectionState.test().assertValues(State.Disconnected)
        // Disconnecting a client that is already disconnected still completes without error.
        client.disconnect().await()
    }

    @Test
    fun `publish delivers, keeps a retained message for a later subscriber and rejects a qos outside 0 to 2`() {
        val client = connected()
        val received = client.subscribe("t/live").map { String(it) }.test()
        client.publish(topic = "t/live", payload = "hello".toByteArray(), retained = false, qos = 0).await()
        received.awaitCount(1).assertValues("hello")

        client.publish(topic = "t/kept", payload = "kept".toByteArray(), retained = true, qos = 1).await()
        // A second client subscribes only after the retained publish, so "kept" can only come from
        // the broker's retained copy.
        connected().subscribe("t/kept").map { String(it) }.test().awaitCount(1).assertValues("kept")

        // The invalid qos arrives as an error on the Completable, not as an exception thrown by
        // the call.
        client.publish(topic = "t/live", payload = ByteArray(0), retained = false, qos = 3).test()
            .awaitDone(5, TimeUnit.SECONDS).assertError(IllegalArgumentException::class.java)
    }

    @Suppress("DEPRECATION")
    @Test
    fun `the default publish delivers at QoS 1 and does not replace the retained message`() {
        val client = connected()
        client.publish(topic = "t/default", payload = "kept".toByteArray(), retained = true, qos = 2).await()

        // A plain Paho client subscribes at QoS 2, so the broker forwards each message at the QoS
        // it was published with, since delivery uses the lower of the two.
        val qos2Listener = MqttClient("tcp://127.0.0.1:$port", "raw", MemoryPersistence()).apply { connect() }
        val arrived = LinkedBlockingQueue<MqttMessage>()
        qos2Listener.subscribe("t/default", 2) { _, message -> arrived.add(message) }
        client.publish(topic = "t/default", payload = "live".toByteArray()).await()
        // The retained message is still "kept", so the default publish did not send "live" as
        // retained.
        connected().subscribe("t/default").map { String(it) }.test().awaitCount(1).assertValues("kept")

        // Skips other arrivals, such as the retained "kept", until "live" turns up. A 5 second
        // poll that returns null ends the sequence, and first then throws.
        val live = generateSequence { arrived.poll(5, TimeUnit.SECONDS) }.first { String(it.payload) == "live" }
        assertEquals(1, live.qos)
        qos2Listener.disconnect()
    }

    @Test
    fun `publish while not connected connects and delivers, also after a disconnect`() {
        val received = connected().subscribe("t/reconnect").map { String(it) }.test()
        val publisher = client()

        publisher.publish(topic = "t/reconnect", payload = "first".toByteArray(), retained = false, qos = 1).await()
        // The publish connected the client on its own.
        publisher.connectionState.test().assertValues(State.Connected)
        publisher.disconnect().await()
        publisher.publish(topic = "t/reconnect", payload = "second".toByteArray(), retained = false, qos = 1).await()
        received.awaitCount(2).assertValues("first", "second")
    }

    @Test
    fun `subscribe matches wildcards, shares one subscription per topic until all cancel, and fails until connected`() {
        val client = client()
        // Subscribing before connect fails with MqttException instead of waiting for a connection.
        client.subscribe("w/#").test().awaitDone(5, TimeUnit.SECONDS).assertError(MqttException::class.java)

        client.connect(MqttConnectOptions()).await()
        val first = client.subscribe("w/#").map { String(it) }.test()
        val second = client.subscribe("w/#").map { String(it) }.test()
        client.publish(topic = "w/a/b", payload = "deep".toByteArray(), retained = false, qos = 1).await()
        first.awaitCount(1).assertValues("deep")
        second.awaitCount(1).assertValues("deep")

        first.cancel()
        // The second subscriber still holds "w/#", so no unsubscribe reaches the broker within a
        // second.
        assertEquals(null, unsubscribed.poll(1, TimeUnit.SECONDS))
        second.cancel()
        // The last cancel makes the client unsubscribe "w/#" at the broker.
        assertEquals("w/#", unsubscribed.poll(5, TimeUnit.SECONDS))
        // After every earlier subscriber has cancelled, a new subscribe must subscribe at the
        // broker again.
        val again = client.subscribe("w/#").map { String(it) }.test()
        client.publish(topic = "w/c", payload = "again".toByteArray(), retained = false, qos = 1).await()
        again.awaitCount(1).assertValues("again")
    }

    /**
     * blockingAwait with a timeout returns false when time runs out, and assertTrue turns that
     * into a failure.
     */
    private fun io.reactivex.Completable.await() = assertTrue(blockingAwait(10, TimeUnit.SECONDS), "timed out")

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns that
     * port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}
