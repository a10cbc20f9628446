/*
 * Runs one MQTT session for an MqttClient, or with kind 0 only closes its sockets. A session
 * builds a subscribe topic, connects a plain socket, layers TLS with hostname checks over it,
 * sends CONNECT, reads CONNACK, subscribes and hands control to client.readLoop. A failure is
 * reported only while the client still runs, and every path ends by clearing running, closing
 * sockets and posting a task to the handler.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class MqttSessionTask implements Runnable {
    public final MqttClient owner;
    // 0 closes the sockets; any other value runs the session
    public final int kind;

    public MqttSessionTask(MqttClient owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                owner.closeSockets();
                return;
            }
            default: {
                MqttClient client = owner;
                String clientIdEnc = client.clientId;
                StringBuilder sb = new StringBuilder(80);
                sb.append("pskr/filter/v2/+/");
                sb.append(client.callback.label);
                sb.append("/");
                sb.append(clientIdEnc);
                sb.append("/#");
                String subscribeTopic = sb.toString();
                try {
                    // The do-while(false) lets break skip the remaining steps while still passing
                    // through finally.
                    do {
                        Socket plain = new Socket();
                        client.plainSocket = plain;
                        // The server setting may point the socket at a stand-in broker; TLS still
                        // verifies the broker's name below.
                        plain.connect(ServerRedirect.socketTarget("mqtt.pskreporter.info", 1884), 8000);
                        if (!client.running.get()) {
                            break;
                        }
                        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        // autoClose true makes closing the TLS socket also close the plain one
                        // beneath it.
                        SSLSocket tls = (SSLSocket) factory.createSocket(plain, "mqtt.pskreporter.info", 1884, true);
                        client.tlsSocket = tls;
                        MqttClient.enableHostnameVerification(tls);
                        // Each read blocks at most one second before a SocketTimeoutException.
                        tls.setSoTimeout(1000);
                        tls.startHandshake();
                        client.plainSocket = null;
                        InputStream in = tls.getInputStream();
                        OutputStream out = tls.getOutputStream();
                        MqttClient.sendConnect(out);
                        MqttClient.readConnack(in);
                        MqttClient.sendSubscribe(out, subscribeTopic);
                        MqttClient.runQuietly(new ReplyDispatcher(client, subscribeTopic, 0));
                        client.readLoop(in, out);
                    } while (false);
                } catch (Exception | LinkageError e) {
                    // An error seen after running was cleared is not reported.
                    if (client.running.get()) {
                        String message = MqttClient.messageOf(e);
                        MqttClient.runQuietly(new ReplyDispatcher(client, message, 1));
                    }
                } finally {
                    // Runs after success, break or error alike.
                    client.running.set(false);
                    client.closeSockets();
                    LogbookRepository handler = client.handler;
                    MqttClient.runQuietly(new TaskRunnable5(15, handler));
                }
            }
        }
    }
}
