// Stand-in for Linphone SDK Config (no SIP network): keeps values as "section/key" -> "1"/"0".
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class Config {
    final Map<String, String> values = new HashMap<>();

    Config() {
    }

    public void setBool(String section, String key, boolean value) {
        // Held in memory only, unlike the file-backed real Config.
        values.put(section + "/" + key, value ? "1" : "0");
    }
}
