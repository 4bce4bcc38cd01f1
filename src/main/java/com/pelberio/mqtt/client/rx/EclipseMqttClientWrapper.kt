/*
 * Wraps a blocking Paho MqttClient in RxJava types so that connecting, disconnecting, publishing
 * and subscribing run on RxJava schedulers. A relay tracks the connection state: connect and
 * disconnect move it, and so does the client callback when the connection is lost. Publishes run
 * through a fair semaphore that limits how many run at once. If a publish fails because the client
 * is not connected, it reconnects with the last options given to connect and then retries. Each
 * topic has one shared Flowable; the broker subscription is dropped when that Flowable finishes.
 */
package com.pelberio.mqtt.client.rx

import com.jakewharton.rxrelay2.BehaviorRelay
import com.pelberio.mqtt.client.rx.MqttClientWrapper.State
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class EclipseMqttClientWrapper(
    override val clientId: UUID,
    private val mqttClient: MqttClient,
    private val maxSimultaneousPublishRequests: Int = 10
) : MqttClientWrapper {

    /**
     * Starts as Disconnected, and each new subscriber first gets the latest state.
     */
    private val connectionStateRelay: BehaviorRelay<State> = BehaviorRelay.createDefault(State.Disconnected)
    private val disposable = CompositeDisposable()

    private class TopicSubscriptionHolder(val topic: String, val flowable: Flowable<SubscriptionItem>)

    /**
     * ByteArray equality is by identity, so equals and hashCode compare the payload contents
     * instead.
     */
    private data class SubscriptionItem(val topic: String, val payload: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SubscriptionItem

            if (topic != other.topic) return false
            if (!payload.contentEquals(other.payload)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = topic.hashCode()
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    /**
     * Holds at most one holder per topic; every read and write synchronizes on this list.
     */
    private val subscriptionRelayTopicList = mutableListOf<TopicSubscriptionHolder>()

    private val mqttCallback: MqttCallback = object : MqttCallback {
        // Left empty because messages reach subscribers through the per-topic listeners passed to
        // mqttClient.subscribe.
        override fun messageArrived(topic: String?, message: MqttMessage?) {
        }

        override fun connectionLost(cause: Throwable?) {
            connectionStateRelay.accept(State.Disconnected)
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }
    }

    /**
     * Stays null until connect is first called; the publish reconnect path reuses it.
     */
    private var cachedConnectOptions: MqttConnectOptions? = null

    init {
        mqttClient.setCallback(mqttCallback)
    }

    /**
     * Fair, so waiting publishers get permits in arrival order; with the default of 10, an 11th
     * concurrent publish blocks until one finishes.
     */
    private val publishSemaphore = Semaphore(maxSimultaneousPublishRequests, true)

    override val connectionState: Flowable<State>
        get() {
            // LATEST means a slow subscriber only sees the newest state, not every change.
            return connectionStateRelay.toFlowable(BackpressureStrategy.LATEST)
        }

    override fun connect(options: MqttConnectOptions): Completable {
        return Completable
            .fromAction {
                // Stored before connecting, so the options are kept even if this attempt throws.
                cachedConnectOptions = options
                mqttClient.connectWithResult(options)
                // Reached only if connectWithResult returns without throwing; otherwise the
                // Completable errors and the state is unchanged.
                connectionStateRelay.accept(State.Connected)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.computation())
    }

    override fun disconnect(): Completable {
        return Completable
            .fromAction {
                disposable.clear()
            }
            .andThen(
                Completable.timer(50L, TimeUnit.MILLISECONDS)
            )
            .observeOn(Schedulers.io())
            .andThen(
                Completable.fromAction {
                    try {
                        // Runs on the io scheduler after the 50 ms timer; whether it completes or
                        // errors, the state relay ends up Disconnected.
                        mqttClient.disconnect()
                    } catch (mqttException: MqttException) {
                        // illegal state (already disconnected or disconnecting)
                        if (mqttException.reasonCode !in arrayOf(
                                MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED.toInt(),
                                MqttException.REASON_CODE_CLIENT_DISCONNECTING.toInt()
                            )
                        ) {
                            throw mqttException
                        }
                    }
                }
            )
            .doOnComplete { connectionStateRelay.accept(State.Disconnected) }
            .doOnError { connectionStateRelay.accept(State.Disconnected) }
    }

    override fun publish(topic: String, payload: ByteArray): Completable {
        // Defaults to non-retained delivery at QoS 1.
        return publish(
            topic = topic,
            payload = payload,
            retained = false,
            qos = 1
        )
    }

    override fun publish(topic: String, payload: ByteArray, retained: Boolean, qos: Int): Completable {
        return Completable
            .fromAction {
                // Checked before acquire, so an invalid qos fails the Completable without taking a
                // permit.
                require(qos in 0..2) { "qos must be within [0..2], found $qos" }
                publishSemaphore.acquire()
                try {
                    val message = MqttMessage(payload).apply {
                        isRetained = retained
                        this.qos = qos
                    }

                    mqttClient.publish(topic, message)
                } finally {
                    // Released in finally so a failed publish does not keep a permit.
                    publishSemaphore.release()
                }
            }
            .subscribeOn(Schedulers.io())
            .retryConnectionError()
    }

    override fun subscribe(topic: String): Flowable<ByteArray> {
        // Lets concurrent callers for the same topic end up with the same shared Flowable.
        synchronized(subscriptionRelayTopicList) {
            // avoid subscribing multiple times (use already existing flowable instance)
            if (subscriptionRelayTopicList.none { it.topic == topic }) {
                // BUFFER keeps every message that arrives while downstream is slow, with no bound.
                Flowable.create({ emitter: FlowableEmitter<SubscriptionItem> ->
                    mqttClient.subscribe(topic) { _, message ->
                        emitter.onNext(SubscriptionItem(topic, message.payload))
                    }
                }, BackpressureStrategy.BUFFER)
                    .doFinally {
                        synchronized(subscriptionRelayTopicList) {
                            // Runs once the shared upstream ends or its last subscriber cancels;
                            // removing the holder lets the next subscribe build a new one, and
                            // unsubscribe errors are ignored.
                            subscriptionRelayTopicList.removeAll { it.topic == topic }
                            if (mqttClient.isConnected) {
                                try {
                                    mqttClient.unsubscribe(topic)
                                } catch (ex: Exception) {
                                }
                            }
                        }
                    }
                    .share()
                    .also {
                        // Added while still holding the lock, so the first call below always finds
                        // a holder.
                        subscriptionRelayTopicList.add(TopicSubscriptionHolder(topic, it))
                    }
            }

            return subscriptionRelayTopicList
                .first { it.topic == topic }
                .flowable
                .filter { it.topic == topic }
                .map { it.payload }
        }
    }

    /**
     * On client-not-connected errors, reconnects with [cachedConnectOptions] (or default options)
     * and retries up to 5 times.
     */
    private fun Completable.retryConnectionError(): Completable {
        // When a not-connected error occurs, it reconnects and then re-emits that same error, so
        // the retry predicate matches and the publish is resubscribed. That gives at most six
        // attempts. If the reconnect itself fails, its error is what retry checks.
        return this
            .onErrorResumeNext { throwable ->
                if (throwable.isClientNotConnectedError())
                    connect(cachedConnectOptions ?: MqttConnectOptions()).andThen(Completable.error(throwable))
                else
                    Completable.error(throwable)
            }
            .retry(5) { it.isClientNotConnectedError() }
    }

    /**
     * Matches only MqttException with the not-connected reason code; all other errors pass through
     * without retry.
     */
    private fun Throwable.isClientNotConnectedError(): Boolean =
        this is MqttException
                && this.reasonCode == MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt()

}
