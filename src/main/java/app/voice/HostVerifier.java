/*
 * Checks the hostname for TLS connections according to kind. Kind 1 defers to
 * LoginActivity.verifyHostname; every other kind uses the platform default HttpsURLConnection
 * verifier.
 */
package app.voice;

import com.obvovan.mobile.radio.cemara.LoginActivity;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HostVerifier implements HostnameVerifier {
   public final int kind;

   public HostVerifier(final int kind) {
      this.kind = kind;
   }

   @Override
   public final boolean verify(final String hostname, final SSLSession session) {
      // Kind 0, kind 2 and any unlisted value all behave the same way; only kind 1 differs.
      switch (this.kind) {
         case 0:
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
         case 1:
            // The result comes straight from the static LoginActivity check, using the same
            // hostname and session.
            return LoginActivity.verifyHostname(hostname, session);
         case 2:
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
         default:
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
   }
}
