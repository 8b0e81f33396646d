package com.jalnolio.common.im;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A WebSocket client for the chat: the address comes as http://host:port/path?query, and the
 * listener is called on the client's own thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Map<String, String> headers;
    private org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri, Map<String, String> extraHeaders) {
        this.uri = uri;
        this.headers = extraHeaders;
    }

    public synchronized void connect(final Listener listener) throws URISyntaxException {
        String scheme = "https".equals(uri.getScheme()) ? "wss" : "ws";
        URI target = new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null);
        socket = new org.java_websocket.client.WebSocketClient(target, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
        socket.connect();
    }

    public synchronized void send(String text) {
        if (socket != null && socket.isOpen()) {
            socket.send(text);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
