// Stand-in for Google's OAuth 2.0 token endpoint: a JDK HTTP server on 127.0.0.1:18089, the token_uri of
// the example's service-account asset, that answers the JWT-bearer grant with a new access token.
package com.pridelio.rinzzgplib.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OAuthTokenEndpoint {
    public static volatile String lastIssuedToken;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
        server.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean granted = form.matches("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer"
                    + "&assertion=[\\w-]+\\.[\\w-]+\\.[\\w-]+");
            byte[] body = (granted ? "{\"access_token\":\"" + (lastIssuedToken = UUID.randomUUID().toString())
                    + "\",\"expires_in\":3600}" : "{\"error\":\"invalid_grant\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(granted ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
