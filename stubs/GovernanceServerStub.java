/*
 * Plain stand-in for the governance server's callback, which can't be had here.
 * It answers GET /externalAuthorization/authorizeRequest/{realm} with 200 and prints
 * the realm and the query (requestNote, authorizationToken, approved) that it got.
 * Start it with: java stubs/GovernanceServerStub.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * This class is the stand-in server, bound to loopback.
 */
public class GovernanceServerStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/externalAuthorization/authorizeRequest/", exchange -> {
            String realm = exchange.getRequestURI().getPath().substring("/externalAuthorization/authorizeRequest/".length());
            System.out.println("authorizeRequest realm=" + realm + " query=" + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on " + server.getAddress());
    }
}
