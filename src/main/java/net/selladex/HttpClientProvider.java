package net.selladex;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import l0.Analytics;

import m0.h_2;
import m0.l_2;

public class HttpClientProvider {
    private static HttpClientProvider instance;
    /**
     * Static, yet assigned by the instance constructor; only the first getInstance call's context
     * is kept.
     */
    private static Context context;
    private Analytics client;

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

    public Analytics getClient() {
        // If SSLContext setup fails the client stays null, this returns null, and the next call
        // retries.
        if (this.client == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Default trust managers: server certificates are validated by the platform.
                sslContext.init(null, null, null);

                // Replaces the default factory for every HttpsURLConnection in the process, not
                // only this client.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                h_2 httpStack = new h_2(null, sslContext.getSocketFactory());

                this.client = l_2.b(context.getApplicationContext(), httpStack);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return this.client;
    }
}
