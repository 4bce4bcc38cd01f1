/*
 * Defines a reactive MQTT client contract: connect, disconnect and publish return Completables,
 * while connection state and subscribed payloads arrive as Flowables. MqttClientBuilder.build
 * returns an implementation of it.
 */
package com.pelberio.mqtt.client.rx

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.annotations.CheckReturnValue

import java.util.UUID

import org.eclipse.paho.client.mqttv3.MqttConnectOptions

interface MqttClientWrapper {
    val clientId: UUID

    /**
     * The get: target puts CheckReturnValue on the getter, so tools can flag a discarded Flowable.
     */
    @get:CheckReturnValue
    val connectionState: Flowable<State>

    enum class State {
        Disconnected, Connected
    }

    @CheckReturnValue
    fun connect(options: MqttConnectOptions): Completable

    @CheckReturnValue
    fun disconnect(): Completable

    @CheckReturnValue
    fun publish(topic: String, payload: ByteArray, retained: Boolean, qos: Int): Completable

    @Deprecated(
            message = "'qos' and 'retained' parameters should be explicitly set",
            level = DeprecationLevel.WARNING,
            replaceWith = ReplaceWith("""publish(topic = topic, payload = payload, retained = false, qos = 1)""")
    )
    @CheckReturnValue
    fun publish(topic: String, payload: ByteArray): Completable {
        // Default body, so implementations only supply the four-argument overload; callers get
        // retained false and QoS 1.
        return this.publish(topic = topic, payload = payload, retained = false, qos = 1)
    }

    @CheckReturnValue
    fun subscribe(topic: String): Flowable<ByteArray>
}
