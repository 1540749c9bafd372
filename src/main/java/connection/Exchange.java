package connection;

import java.io.IOException;

import l1.u_2;
import l1.x_2;

import p1.l_2;

import z1.w_2;
import z1.y_2;

public interface Exchange {
    l_2 getConnection();
    
    w_2 createRequestBody(u_2 request, long contentLength);

    void flushRequest() throws IOException;

    void finishRequest() throws IOException;

    l1.w_2 readResponseHeaders(boolean expectContinue) throws IOException;

    long getResponseHeaderLength(x_2 response);

    y_2 openResponseBody(x_2 response);

    void cancel();

    void writeRequestHeaders(u_2 request) throws IOException;
}
