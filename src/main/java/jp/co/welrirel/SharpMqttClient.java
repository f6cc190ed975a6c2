/*
 * Names the client type the builder returns; it adds nothing to Paho's asynchronous MQTT client
 * interface.
 */
package jp.co.welrirel;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;

public interface SharpMqttClient extends IMqttAsyncClient {

}
