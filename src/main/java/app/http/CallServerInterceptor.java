/*
 * Runs the last step of an HTTP call. It writes the request headers and any body through the
 * chain's exchange, reads the response headers, attaches a response body and returns the response
 * to the interceptors above it. For "Expect: 100-continue" it reads headers before sending the
 * body. If the server answers with a final response instead, the body is never sent, and a
 * connection that isn't multiplexed takes no new exchanges. One interim 100 response is skipped.
 * Any throwable, checked or not, leaves through rethrow unchanged.
 */
package app.http;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.Util;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.http.RealInterceptorChain;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.ProtocolException;

import okio.BufferedSink;
import okio.Okio;
import kotlin.text.StringsKt;

public final class CallServerInterceptor implements Interceptor {
    /**
     * When true and the server answers 101, the response gets an empty body instead of a body
     * opened on the exchange's stream.
     */
    private final boolean forWebSocket;

    public CallServerInterceptor(
        boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        try {
            Intrinsics.checkNotNullParameter(chain, "chain");
            RealInterceptorChain realChain = (RealInterceptorChain) chain;
            Exchange exchange = realChain.getExchange$okhttp();
            // The call fails here with an exception if the chain carries no exchange.
            Intrinsics.checkNotNull(exchange);
            Request request = realChain.request();
            RequestBody requestBody = request.body();
            // Taken before the headers are written, then stamped on the response as its send time.
            long sentRequestMillis = System.currentTimeMillis();

            exchange.writeRequestHeaders(request);
            Response.Builder responseBuilder = null;
            // Cleared once responseHeadersStart has fired, so the event is not repeated later.
            boolean invokeStartEvent = true;
            // Methods that permit no body, and requests whose body is null, go straight to
            // noRequestBody.
            if (HttpMethod.permitsRequestBody(request.method()) && requestBody != null) {
                // The comparison ignores case, and a missing header gives null, which never
                // matches.
                if (StringsKt.equals("100-continue", request.header("Expect"), true)) {
                    exchange.flushRequest();
                    // Headers are flushed so the server can answer. A null builder means go ahead
                    // and send the body; a non-null one is a final response that came instead of
                    // 100.
                    responseBuilder = exchange.readResponseHeaders(true);
                    exchange.responseHeadersStart();
                    invokeStartEvent = false;
                }
                if (responseBuilder == null) {
                    // A duplex body is written to a sink that stays open, and finishRequest is
                    // skipped below, so the body can keep streaming while the response is read.
                    if (requestBody.isDuplex()) {
                        exchange.flushRequest();
                        requestBody.writeTo(Okio.buffer(exchange.createRequestBody(request, true)));
                    } else {
                        // A non-duplex body is buffered, and closing the sink completes it on the
                        // wire.
                        BufferedSink bufferedRequestBody = Okio.buffer(exchange.createRequestBody(request, false));
                        requestBody.writeTo(bufferedRequestBody);
                        bufferedRequestBody.close();
                    }
                } else {
                    exchange.noRequestBody();
                    // The unsent body rules out reuse of an HTTP/1-style connection; on a
                    // multiplexed connection only this stream is affected.
                    if (!exchange.getConnection$okhttp().isMultiplexed$okhttp()) {
                        exchange.noNewExchangesOnConnection();
                    }
                }
            } else {
                exchange.noRequestBody();
            }

            if (requestBody == null || !requestBody.isDuplex()) {
                exchange.finishRequest();
            }

            // Non-null only when the Expect path already received a final response.
            if (responseBuilder == null) {
                responseBuilder = exchange.readResponseHeaders(false);
                Intrinsics.checkNotNull(responseBuilder);
                if (invokeStartEvent) {
                    exchange.responseHeadersStart();
                    invokeStartEvent = false;
                }
            }
            Response response = responseBuilder
                .request(request)
                .handshake(exchange.getConnection$okhttp().handshake())
                .sentRequestAtMillis(sentRequestMillis)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .build();
            int code = response.code();
            // A 100 can arrive even without Expect. Only one interim response is skipped here, so
            // a second 100 would be returned as it is.
            if (code == 100) {
                // Skip an interim 100 response and read the actual response status.
                responseBuilder = exchange.readResponseHeaders(false);
                Intrinsics.checkNotNull(responseBuilder);
                if (invokeStartEvent) {
                    exchange.responseHeadersStart();
                }
                response = responseBuilder
                    .request(request)
                    .handshake(exchange.getConnection$okhttp().handshake())
                    .sentRequestAtMillis(sentRequestMillis)
                    .receivedResponseAtMillis(System.currentTimeMillis())
                    .build();
                code = response.code();
            }
            exchange.responseHeadersEnd(response);
            // A web socket upgrade (101) gets Util.EMPTY_RESPONSE; every other response gets the
            // body from openResponseBody.
            if (this.forWebSocket && code == 101) {
                Response.Builder builder = response.newBuilder();
                ResponseBody body = Util.EMPTY_RESPONSE;
                response = builder
                    .body(body)
                    .build();
            } else {
                Response.Builder builder = response.newBuilder();
                ResponseBody body = exchange.openResponseBody(response);
                response = builder
                    .body(body)
                    .build();
            }

            // A "close" in either the request or the response stops the connection from taking new
            // exchanges.
            if (StringsKt.equals("close", response.request().header("Connection"), true) || StringsKt.equals("close", response.header("Connection"), true)) {
                exchange.noNewExchangesOnConnection();
            }

            // A 204 or 205 response must not carry a body. For example, 204 with Content-Length 12
            // throws "HTTP 204 had non-zero Content-Length: 12", while -1 (unknown length) passes.
            if ((code == 204 || code == 205)) {
                ResponseBody responseBody = response.body();
                long contentLength = -1L;
                if (responseBody != null) {
                    contentLength = responseBody.contentLength();
                }

                if (contentLength > 0L) {
                    StringBuilder message = (new StringBuilder()).append("HTTP ").append(code).append(" had non-zero Content-Length: ");
                    ResponseBody reportedBody = response.body();
                    Long reportedLength = null;
                    if (reportedBody != null) {
                        reportedLength = reportedBody.contentLength();
                    }

                    throw new ProtocolException(message.append(reportedLength).toString());
                }
            }

            return response;
        } catch (Throwable thrown) {
            // rethrow never returns. The throw keyword only lets this line end the method.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, such as an
        // IOException, is thrown as is.
        throw (T) thrown;
    }
}
