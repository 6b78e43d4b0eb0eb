// Stand-in for Linphone SDK AudioDevice (no SIP network): keeps id and type.
package org.linphone.core;

public class AudioDevice {
    public enum Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, Headset }

    final String id;
    final Type type;

    AudioDevice(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public Type getType() { return type; }
}
