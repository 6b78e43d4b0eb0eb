// Stand-in for the naiksoftware StompProtocolAndroid library: a connection state change of the
// STOMP client, with the cause for ERROR. FAILED_SERVER_HEARTBEAT is never emitted.
package ua.naiksoftware.stomp.dto;

public class LifecycleEvent {
    public enum Type { OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT }

    private final Type type;
    private final Throwable exception;

    public LifecycleEvent(Type type, Throwable exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Throwable getException() {
        return exception;
    }
}
