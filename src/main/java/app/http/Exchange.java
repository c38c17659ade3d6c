/*
 * Declares what one HTTP request/response exchange offers: writing request headers and body,
 * flushing and finishing the request, reading response headers and body, cancelling, and reaching
 * its connection.
 */
package app.http;

import okhttp3.internal.connection.RealConnection;
import okhttp3.Request;
import okhttp3.Response;

import okio.Sink;
import okio.Source;

public interface Exchange {

    public void finishRequest();

    public void flushRequest();

    public Sink createRequestSink(Request request, long contentLength);

    public void cancel();

    public void writeRequestHeaders(Request request);

    public long contentLength(Response response);

    public Source openResponseSource(Response response);

    public Response.Builder readResponseHeaders(boolean expectContinue);

    public RealConnection connection();
}
