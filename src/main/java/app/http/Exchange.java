package app.http;

import exchange.Connection;
import httpclient.Request;
import httpclient.Response;

import io.Sink;
import io.Source;

public interface Exchange {

    public void finishRequest();

    public void flushRequest();

    public Sink createRequestSink(Request request, long contentLength);

    public void cancel();

    public void writeRequestHeaders(Request request);

    public long contentLength(Response response);

    public Source openResponseSource(Response response);

    /**
     * When expectContinue is true, a null builder signals a 100 Continue reply instead of a final
     * response.
     */
    public Response.Builder readResponseHeaders(boolean expectContinue);

    public Connection connection();
}
