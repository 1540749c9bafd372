/*
 * Contract for one HTTP request/response exchange bound to a RealConnection. It writes the request
 * headers and body, flushes or finishes the request, reads the response headers and their length,
 * opens the response body, or cancels.
 */
package connection;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;
import okio.Sink;
import okio.Source;

public interface Exchange {
    RealConnection getConnection();
    
    Sink createRequestBody(Request request, long contentLength);

    void flushRequest() throws IOException;

    void finishRequest() throws IOException;

    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    long getResponseHeaderLength(Response response);

    Source openResponseBody(Response response);

    void cancel();

    void writeRequestHeaders(Request request) throws IOException;
}
