/*
 * Plays the SIP network's part for Linphone tests. registered() joins the user agent's name and
 * version with each account's identity, server and state into one string, and media() does the
 * same for a call, using empty params when the call has none. incoming() builds a call from 1003
 * with source headers and the given media, then plays IncomingReceived; play() pushes each state
 * in order through the core's notifyCallState, with the state's name as message.
 */
package org.linphone.core;

// The SIP network's side of the Linphone stand-in: what the app registered and sent, calls coming in, answered, ended.
public class Pbx {
    public static String registered(Core core) {
        String s = core.userAgentName + "/" + core.userAgentVersion;
        for (Account a : core.accounts) {
            s += " " + a.params.identity.asString() + " " + a.params.server.asString() + " " + a.state;
        }
        return s;
    }

    public static Call incoming(Core core, String media) {
        CallParams p = new CallParams();
        p.headers.put("X-CH-SOURCE-ID", "1003");
        p.headers.put("X-CH-SOURCE", "Zhao");
        p.headers.put("X-CH-MEDIA", media);
        Call call = new Call(core, Address.parse("sip:1003@pbx.example"), p);
        play(call, Call.State.IncomingReceived);
        return call;
    }

    public static void play(Call call, Call.State... states) {
        for (Call.State s : states) {
            call.core.notifyCallState(call, s, s.name());
        }
    }

    public static String media(Call call) {
        CallParams p = call.params == null ? new CallParams() : call.params;
        return call.remoteAddress.asString() + " " + call.state + " " + call.reason + " video=" + p.videoEnabled + " "
                + call.outputAudioDevice.getType() + " " + call.core.videoDevice + " " + p.headers;
    }
}
