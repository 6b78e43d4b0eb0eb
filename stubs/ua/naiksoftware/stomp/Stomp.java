// Stand-in for the naiksoftware StompProtocolAndroid library: factory for a StompClient.
// Only the OkHttp transport exists.
package ua.naiksoftware.stomp;

import okhttp3.OkHttpClient;

public class Stomp {
    public enum ConnectionProvider { OKHTTP }

    public static StompClient over(ConnectionProvider provider, String url) {
        return new StompClient(new OkHttpClient(), url);
    }
}
