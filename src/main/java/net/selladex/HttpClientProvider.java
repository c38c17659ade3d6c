/*
 * Keeps one process-wide Volley request queue whose HTTPS traffic uses a freshly initialized SSL
 * context. The first getInstance call builds the provider, keeping its context in a static field,
 * and later calls ignore their argument; the constructor builds the queue at once via getClient,
 * which also makes the same socket factory the process-wide HttpsURLConnection default.
 */
package net.selladex;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class HttpClientProvider {
    private static HttpClientProvider instance;
    private static Context context;
    private RequestQueue client;

    private HttpClientProvider(Context context) {
        this.context = context;
        this.client = getClient();
    }

    public static synchronized HttpClientProvider getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClientProvider(context);
        }
        return instance;
    }

    public RequestQueue getClient() {
        // A failed setup leaves client null, so this returns null and the next call retries.
        if (this.client == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Default trust managers: server certificates are validated by the platform.
                sslContext.init(null, null, null);

                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                // The system property notice.server (such as http://127.0.0.1:8080), read once here,
                // sends every request to that server instead of the host in its URL.
                String server = System.getProperty("notice.server");
                // Only the leading scheme and host are swapped, so a request for /v1/items on any
                // host goes to /v1/items on the configured server.
                HurlStack.UrlRewriter rewriter = server == null ? null : url -> url.replaceFirst("^https?://[^/]+", server);
                HurlStack httpStack = new HurlStack(rewriter, sslContext.getSocketFactory());

                this.client = Volley.newRequestQueue(context.getApplicationContext(), httpStack);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return this.client;
    }
}
