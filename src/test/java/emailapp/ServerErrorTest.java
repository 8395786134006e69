package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.MailGateway;

/** The error branch of every server job: a request that fails shows the code's error text and goes home. */
public class ServerErrorTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void aFailedRequestShowsTheErrorAndTheAccountOpensAgainLater() throws Exception {
        MidletRunner.gateway.stop();
        try {
            MidletRunner.menu("Check mail");
            // Message 231, the code's text for a request that failed without a status of its own.
            MidletRunner.waitForText("The request could not be");
            assertNotNull(MidletRunner.texts(), MidletRunner.find("check your"));
            MidletRunner.key(MidletRunner.FIRE);
            MidletRunner.waitForText("ann@example.org");
            assertNotNull(MidletRunner.texts(), MidletRunner.find("All accounts"));
        } finally {
            MidletRunner.gateway.start();
        }
        MidletRunner.select("ann@example.org");
        MidletRunner.waitForText("Bob Builder");
    }

    @Test
    public void aReplyWithoutBodyIsReportedOnce() throws Exception {
        MidletRunner.waitForText("Bob Builder");
        // A server that answers every request with 204 No Content, in the gateway's place.
        final AtomicInteger requests = new AtomicInteger();
        MidletRunner.gateway.stop();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(MailGateway.sslContext("target/test-gateway.jks", "changeit")));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                requests.incrementAndGet();
                ex.sendResponseHeaders(204, -1);
                ex.close();
            }
        });
        server.start();
        try {
            MidletRunner.menu("Check mail");
            MidletRunner.waitForText("The request could not be");
            // Sent once: the empty reply is not read as a failure to send again.
            assertEquals(1, requests.get());
            MidletRunner.key(MidletRunner.FIRE);
            MidletRunner.waitForText("All accounts");
        } finally {
            server.stop(0);
            MidletRunner.gateway.start();
        }
        MidletRunner.select("ann@example.org");
        MidletRunner.waitForText("Bob Builder");
    }
}
