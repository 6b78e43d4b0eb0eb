// Stand-in for the naiksoftware StompProtocolAndroid library: one STOMP frame
// (command, headers, text payload). Framing is done by StompClient.
package ua.naiksoftware.stomp.dto;

import java.util.List;

public class StompMessage {
    private final String command;
    private final List<StompHeader> headers;
    private final String payload;

    public StompMessage(String command, List<StompHeader> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getStompCommand() {
        return command;
    }

    public String getPayload() {
        return payload;
    }

    /** First header with this key (STOMP 1.2: the first occurrence wins), or null. */
    public String findHeader(String key) {
        for (StompHeader h : headers) {
            if (h.getKey().equals(key)) {
                return h.getValue();
            }
        }
        return null;
    }
}
