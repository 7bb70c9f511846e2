/*
 * Connects, subscribes and disconnects off the main thread, because Paho's MqttClient calls block
 * until the broker answers. startIoT builds and connects a client on a new thread and only then
 * publishes it in mClient. disconnectMqtt takes the client back out under the same lock and closes
 * it on another thread. The mStopped flag covers a stop that arrives while the connection is still
 * being made: the connecting thread sees the flag once connected and tears the client down itself.
 */
package com.gallavik.cravity.AWS;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallavik.cravity.Base.Constants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

// Concert mode's MQTT client: subscribes to Constants.IOT_TOPIC on Constants.IOT_BROKER_URL and
// hands each message's text to the callback on the main thread.
public class AWSIOTHandler {
    private final AWSIOTEventCallback mCallback;
    /**
     * Paho calls messageArrived on its own thread, and this handler moves each callback onto the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MqttClient mClient;
    /**
     * Never cleared, so once disconnectMqtt has run, any later connection from startIoT is closed
     * as soon as it is made.
     */
    private boolean mStopped = false;

    public AWSIOTHandler(AWSIOTEventCallback callback) {
        mCallback = callback;
    }

    public void startIoT(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each start gets a fresh random client id, and MemoryPersistence keeps
                    // in-flight QoS state only in memory.
                    MqttClient client = new MqttClient(Constants.IOT_BROKER_URL, MqttClient.generateClientId(), new MemoryPersistence());
                    client.setCallback(new MqttCallback() {
                        @Override
                        public void connectionLost(Throwable cause) {
                            Log.d("AWSIOTHandler", "connection lost: " + cause);
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            // The payload is decoded as UTF-8 here on the Paho thread, so only the
                            // finished string crosses to the main thread.
                            final String data = new String(message.getPayload(), StandardCharsets.UTF_8);
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onEvent(data);
                                }
                            });
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                    MqttConnectOptions options = new MqttConnectOptions();
                    // A clean session makes the broker drop any earlier subscription and queued
                    // messages for this client, so the topic is subscribed anew on every connect.
                    options.setCleanSession(true);
                    client.connect(options);
                    // QoS 1 delivers each message at least once, so the callback may see the same
                    // message twice.
                    client.subscribe(Constants.IOT_TOPIC, 1);
                    // Publishing the client and checking mStopped under one lock closes the gap
                    // with disconnectMqtt: either it finds this client, or this thread finds its
                    // flag.
                    synchronized (AWSIOTHandler.this) {
                        mClient = client;
                        if (mStopped) {
                            disconnectMqtt();
                            return;
                        }
                    }
                    Log.d("AWSIOTHandler", "subscribed to " + Constants.IOT_TOPIC);
                } catch (MqttException e) {
                    // A failed connect or subscribe is only logged, with no retry, and mClient is
                    // left unset.
                    Log.d("AWSIOTHandler", "connect failed: " + e);
                }
            }
        }).start();
    }

    public void disconnectMqtt() {
        final MqttClient client;
        synchronized (this) {
            // Set even when no client exists yet, so a connect still in progress is dropped once
            // it finishes.
            mStopped = true;
            client = mClient;
            mClient = null;
        }
        if (client == null) {
            return;
        }
        // Disconnect waits for the broker, so it runs on its own thread rather than on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.disconnect();
                    client.close();
                } catch (MqttException e) {
                    Log.d("AWSIOTHandler", "disconnect failed: " + e);
                }
            }
        }).start();
    }
}
