// Stand-in for Linphone SDK VideoDefinition (no SIP network): keeps a video size.
package org.linphone.core;

public class VideoDefinition {
    final int width, height;

    VideoDefinition(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
