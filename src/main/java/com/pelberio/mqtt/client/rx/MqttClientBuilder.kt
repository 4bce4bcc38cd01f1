package com.pelberio.mqtt.client.rx

import java.util.UUID

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttClientBuilder {
    private var scheme: String? = null
    private var host: String? = null
    private var port: Int? = null
    private var clientId: UUID? = null
    private var maxSimultaneousPublishRequests: Int = DEFAULT_MAX_SIMULTANEOUS_PUBLISH_REQUESTS

    fun connectionUrl(scheme: String, host: String, port: Int): MqttClientBuilder {
        this.scheme = scheme
        this.host = host
        this.port = port
        return this
    }

    fun clientId(clientId: UUID): MqttClientBuilder {
        this.clientId = clientId
        return this
    }

    /**
     * Limits the number of publish requests that may be in flight at the same time.
     * It is on the caller to pick a sensible value here.
     *
     * Negative values will be treated like [Int.MAX_VALUE].
     */
    fun maxSimultaneousPublishRequests(maxSimultaneousPublishRequests: Int): MqttClientBuilder {
        this.maxSimultaneousPublishRequests = maxSimultaneousPublishRequests
        return this
    }

    fun build(): MqttClientWrapper {
        val config = object {
            val scheme = this@MqttClientBuilder.scheme
                    .requireNotNull { "scheme, host and port must be set using MqttClientBuilder.connectionUrl()" }
            // Only scheme carries a message because connectionUrl sets scheme, host and port
            // together, so once scheme is non-null these are too.
            val host = this@MqttClientBuilder.host!!
            val port = this@MqttClientBuilder.port!!

            // A random client id is used when none was set
            val cid = this@MqttClientBuilder.clientId ?: UUID.randomUUID()

            val maxSimultaneousPublishRequests = this@MqttClientBuilder.maxSimultaneousPublishRequests
        }

        return EclipseMqttClientWrapper(
                clientId = config.cid,
                mqttClient = MqttClient("${config.scheme}://${config.host}:${config.port}", config.cid.toString(), MemoryPersistence()),
                maxSimultaneousPublishRequests = config.maxSimultaneousPublishRequests.let { if (it < 0) Integer.MAX_VALUE else it }
        )
    }

    private companion object {
        private const val DEFAULT_MAX_SIMULTANEOUS_PUBLISH_REQUESTS = 10
    }
}

/**
 * Throws IllegalArgumentException with the given message when the receiver is null.
 */
private fun <T : Any> T?.requireNotNull(msg: () -> String) = requireNotNull(this, msg)
