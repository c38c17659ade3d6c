/*
 * Keeps one fixed base address, from which createService yields the version service and
 * getChannelUrl builds a download path. The builder is configured with that address once in the
 * constructor and reused by every createService call, so all services it returns share the same
 * base.
 */
package app.network;

import android.content.Context;

import c3.f0_2;

import platform.d0_2;

import u2.d_2;

public final class ApiClient {

    public static final Companion Companion = new Companion(null);
    private final Context context;
    private final f0_2.a_2 retrofit = new f0_2.a_2();
    private final d0_2.b_2 httpClientBuilder;


    public ApiClient(Context context) {
        this.context = context;
        this.httpClientBuilder = new d0_2.b_2()
                .c(getBaseUrl())
                .a(e5.a_2.f());
    }

    private String getBaseUrl() {
        return "http://api.example/";
    }

    public final VersionService createService() {
        Object create = this.httpClientBuilder.d().b(VersionService.class);
        return (VersionService) create;
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(d_2 marker) {
            this();
        }
    }

    /**
     * The base ends with a slash and the appended path does not start with one, so the
     * concatenation yields exactly one separator between them.
     */
    public String getChannelUrl() {
        return getBaseUrl() + "DanaClone/2_0/chn.dl";
    }
}
