// Stand-in for the naiksoftware StompProtocolAndroid library: a small STOMP 1.2 client over an
// OkHttp WebSocket. It sends CONNECT (with client heart-beats), SUBSCRIBE/UNSUBSCRIBE, and
// delivers MESSAGE frames by destination. It does not check server heart-beats, receipts,
// header escaping or content-length bodies; SUBSCRIBE goes out as soon as the socket is open.
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * connect() opens one OkHttp WebSocket, and onOpen, under the client's lock, sends CONNECT and
 * then a SUBSCRIBE for every id in topics, so subscriptions made before the socket opened, or
 * before reconnect(), are sent again. Each subscriber to topic() gets a fresh random id while
 * subscribed, and that id is removed when the stream ends, with UNSUBSCRIBE sent only if the
 * socket is open. All MESSAGE frames go through one shared processor and are filtered per
 * subscriber by their destination header. Socket callbacks are ignored unless they come from the
 * current webSocket, so a replaced socket emits no lifecycle events.
 */
public class StompClient {
    final OkHttpClient okHttpClient;
    final String url;
    final FlowableProcessor<LifecycleEvent> lifecycle = PublishProcessor.<LifecycleEvent>create().toSerialized();
    final FlowableProcessor<StompMessage> messages = PublishProcessor.<StompMessage>create().toSerialized();
    /** subscription id -> destination, for every topic() currently subscribed to. */
    final Map<String, String> topics = new LinkedHashMap<>();
    List<StompHeader> connectHeaders = Collections.emptyList();
    int heartbeatMs;
    WebSocket webSocket;
    boolean open;
    private Disposable heartbeat;

    StompClient(OkHttpClient okHttpClient, String url) {
        this.okHttpClient = okHttpClient;
        this.url = url;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public StompClient withClientHeartbeat(int ms) {
        heartbeatMs = ms;
        return this;
    }

    public synchronized void connect(List<StompHeader> headers) {
        connectHeaders = headers == null ? Collections.emptyList() : new ArrayList<>(headers);
        if (webSocket == null) {
            webSocket = okHttpClient.newWebSocket(new Request.Builder().url(url).build(), new Listener());
        }
    }

    public void reconnect() {
        closeSocket();
        connect(connectHeaders);
    }

    public Flowable<StompMessage> topic(String destination) {
        return Flowable.defer(() -> {
            String id = UUID.randomUUID().toString();
            synchronized (this) {
                topics.put(id, destination);
                if (open) {
                    webSocket.send(subscribeFrame(id, destination));
                }
            }
            return messages.filter(m -> destination.equals(m.findHeader("destination")))
                    .doFinally(() -> unsubscribe(id));
        });
    }

    private synchronized void unsubscribe(String id) {
        if (topics.remove(id) != null && open) {
            webSocket.send(compile("UNSUBSCRIBE", Collections.singletonList(new StompHeader("id", id)), ""));
        }
    }

    private synchronized boolean onOpen(WebSocket ws) {
        if (ws != webSocket) {
            return false;
        }
        open = true;
        List<StompHeader> headers = new ArrayList<>();
        headers.add(new StompHeader("accept-version", "1.2"));
        headers.add(new StompHeader("host", ws.request().url().host()));
        headers.add(new StompHeader("heart-beat", heartbeatMs + ",0"));
        headers.addAll(connectHeaders);
        ws.send(compile("CONNECT", headers, ""));
        for (Map.Entry<String, String> t : topics.entrySet()) {
            ws.send(subscribeFrame(t.getKey(), t.getValue()));
        }
        if (heartbeatMs > 0) {
            heartbeat = Flowable.interval(heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> ws.send("\n"));
        }
        return true;
    }

    /** Forgets ws if it is the current socket; returns whether it was. */
    private synchronized boolean drop(WebSocket ws) {
        if (ws != webSocket) {
            return false;
        }
        open = false;
        webSocket = null;
        if (heartbeat != null) {
            heartbeat.dispose();
            heartbeat = null;
        }
        return true;
    }

    private void closeSocket() {
        WebSocket ws = webSocket;
        if (ws != null && drop(ws)) {
            ws.close(1000, null);
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null));
        }
    }

    private static String subscribeFrame(String id, String destination) {
        List<StompHeader> headers = new ArrayList<>();
        headers.add(new StompHeader("id", id));
        headers.add(new StompHeader("destination", destination));
        return compile("SUBSCRIBE", headers, "");
    }

    static String compile(String command, List<StompHeader> headers, String body) {
        StringBuilder sb = new StringBuilder(command).append('\n');
        for (StompHeader h : headers) {
            sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        return sb.append('\n').append(body).append('\0').toString();
    }

    /** Parses one frame (text before its NUL); null for a bare heart-beat. */
    static StompMessage parse(String frame) {
        String[] parts = frame.replaceFirst("^[\r\n]+", "").split("\r?\n\r?\n", 2);
        if (parts[0].isEmpty()) {
            return null;
        }
        String[] lines = parts[0].split("\r?\n");
        List<StompHeader> headers = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(new StompHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1)));
            }
        }
        return new StompMessage(lines[0], headers, parts.length > 1 ? parts[1] : "");
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            if (StompClient.this.onOpen(ws)) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null));
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            for (String part : text.split("\0")) {
                StompMessage msg = parse(part);
                if (msg != null && "MESSAGE".equals(msg.getStompCommand())) {
                    messages.onNext(msg);
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (drop(ws)) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null));
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            if (drop(ws)) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, t));
            }
        }
    }
}
