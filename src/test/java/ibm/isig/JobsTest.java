package ibm.isig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This class tests the jobs through the web app as the container deploys it:
 * the governance server's POSTs, the operator's page and the callback to the server.
 */
public class JobsTest {

    /**
     * This field contains the container that runs src/main/webapp.
     */
    private static Server server;

    /**
     * This field contains the stand-in of the governance server's callback.
     */
    private static HttpServer callback;

    /**
     * This field contains the URIs that the callback received.
     */
    private static final BlockingQueue<URI> calls = new LinkedBlockingQueue<URI>();

    /**
     * This field contains the client that plays the governance server and the operator's browser.
     */
    private static final HttpClient http = HttpClient.newHttpClient();

    /**
     * This field contains the address of the web app.
     */
    private static String base;

    /**
     * The web app and the callback stub are started once and shared by every test, so each test
     * uses its own request id (101, 202, 303, 404) to keep its lines on the shared page apart.
     */
    @BeforeAll
    public static void start() throws Exception {
        server = new Server();
        // No port is set, so the connector takes a free one when it opens.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // This listener lets the container compile and serve the JSP pages of the web app.
        webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        server.setHandler(webapp);
        server.start();
        // The port can be read only after start, because it is chosen when the connector opens.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/";

        // Port 0 picks a free loopback port, and a backlog of 0 uses the system default.
        callback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        callback.createContext("/", exchange -> {
            // The URI is queued before the answer, so the test's poll can see it as soon as the
            // web app's call returns.
            calls.add(exchange.getRequestURI());
            // -1 means the answer has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        callback.start();
    }

    @AfterAll
    public static void stop() throws Exception {
        callback.stop(0);
        server.stop();
    }

    @Test
    public void formalRequestAcceptedAnswersOneAndShowsCompleted() throws Exception {
        // The POST stays open until the operator answers on the page, so it is sent asynchronously
        // and answered before the test waits on it.
        CompletableFuture<HttpResponse<String>> call = serverPost("realmA/formal", 101);
        answer(101, 1);
        assertEquals("1", call.get(10, TimeUnit.SECONDS).body());
        assertTrue(page().contains("request 101: Accept"));
    }

    @Test
    public void informalRequestRejectedAnswersTwo() throws Exception {
        CompletableFuture<HttpResponse<String>> call = serverPost("realmB/informal", 202);
        answer(202, 2);
        assertEquals("2", call.get(10, TimeUnit.SECONDS).body());
        assertTrue(page().contains("request 202: Reject"));
    }

    @Test
    public void waitingRequestCompletedCallsTheServerBack() throws Exception {
        CompletableFuture<HttpResponse<String>> call = serverPost("realmW/formal", 303);
        answer(303, 3);
        assertEquals("3", call.get(10, TimeUnit.SECONDS).body());
        // Action 3 leaves the request listed as pending, now with the realm taken from the POST's
        // path.
        assertTrue(page().contains("request 303, realm realmW"));

        // The protocol and port together point the web app at the callback stub.
        formPost("requestId=303&action=true&protocol=http://127.0.0.1:&port=" + callback.getAddress().getPort());
        URI uri = calls.poll(10, TimeUnit.SECONDS);
        assertEquals("/externalAuthorization/authorizeRequest/realmW", uri.getPath());
        // The token is the one that serverPost put in the JSON.
        assertTrue(uri.getQuery().contains("authorizationToken=tok-303"));
        assertTrue(uri.getQuery().contains("approved=true"));
        assertTrue(page().contains("request 303: Accept"));
    }

    @Test
    public void staleIndexShowsTimeoutAndUnreachableServerShowsTheError() throws Exception {
        CompletableFuture<HttpResponse<String>> call = serverPost("realmE/formal", 404);
        // The index is a real pending one, but the request id is not, so the page shows a timeout
        // and request 404 stays pending.
        assertTrue(formPost("elementToRemove=" + pendingIndex(404) + "&requestId=43&action=1").contains("request 43: Timeout"));
        answer(404, 4);
        assertEquals("4", call.get(10, TimeUnit.SECONDS).body());
        // Nothing is pending at index 7, so this also shows a timeout.
        assertTrue(formPost("elementToRemove=7&requestId=42&action=1").contains("request 42: Timeout"));

        int closedPort;
        // The socket is closed at once, so nothing listens on its port and the callback fails to
        // connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String page = formPost("requestId=404&action=true&protocol=http://127.0.0.1:&port=" + closedPort);
        assertTrue(page.contains("Error: javax.ws.rs.ProcessingException"));
        // After the failed call, request 404 is still listed as pending.
        assertTrue(page.contains("request 404, realm realmE"));
    }

    /**
     * This method POSTs a request as the governance server does; the call waits for the operator.
     */
    private static CompletableFuture<HttpResponse<String>> serverPost(String path, long requestId) {
        String json = "{\"request\":{\"requestId\":" + requestId + ",\"authorizationToken\":\"tok-" + requestId + "\"}}";
        return http.sendAsync(HttpRequest.newBuilder(URI.create(base + "rest/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * This method answers a pending request on the page, with its index.
     */
    private static void answer(long requestId, int action) throws Exception {
        formPost("elementToRemove=" + pendingIndex(requestId) + "&requestId=" + requestId + "&action=" + action);
    }

    /**
     * This method waits for the request to show as pending on the page, and gives its index there.
     */
    private static String pendingIndex(long requestId) throws Exception {
        // The comma after the id matches only pending lines such as "request 303, realm", not
        // answered ones such as "request 101: Accept". It also keeps 10 from matching 101.
        Pattern pending = Pattern.compile("(\\d+): request " + requestId + ",");
        // 100 tries of 100 ms each give the asynchronous POST about 10 seconds to reach the page.
        for (int i = 0; i < 100; i++) {
            Matcher matcher = pending.matcher(page());
            if (matcher.find())
                return matcher.group(1);
            Thread.sleep(100);
        }
        throw new AssertionError("request " + requestId + " never showed as pending");
    }

    /**
     * This method gets the operator's page.
     */
    private static String page() throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + "form")).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * This method posts a form of the operator's page, and gives the page that answers it.
     */
    private static String formPost(String form) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + "form"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
