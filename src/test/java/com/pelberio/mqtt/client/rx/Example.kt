package com.pelberio.mqtt.client.rx

import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttConnectOptions

/**
 * Connects to the broker at host and port, subscribes to topic, publishes each message there and
 * prints what comes back. Arguments: host port topic message...
 */
fun main(args: Array<String>) {
    val (host, port, topic) = args
    val messages = args.drop(3)

    val client = MqttClientBuilder().connectionUrl(scheme = "tcp", host = host, port = port.toInt()).build()
    val states = client.connectionState.subscribe { println("state: $it") }
    client.connect(MqttConnectOptions()).blockingAwait()

    val received = client.subscribe(topic).take(messages.size.toLong()).replay()
    received.connect()
    messages.forEach {
        client.publish(topic = topic, payload = it.toByteArray(), retained = false, qos = 1).blockingAwait()
        println("published: $it")
    }
    received.timeout(10, TimeUnit.SECONDS).blockingForEach { println("received: ${String(it)}") }

    client.disconnect().blockingAwait()
    states.dispose()
    // Lets the Rx worker threads end, so the program ends with them.
    Schedulers.shutdown()
}
