package by.renvitro.bonuscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test
    public void historyWithoutASessionIsAnAuthError() throws Exception {
        StandIn.server();
        ApiClient.logout();
        ApiClient.Result<?> result = ApiClient.getHistory(1);
        assertEquals("Auth error", result.getErrorMessage());
        assertNull(result.getValue());
    }

    @Test
    public void aBodyThatIsNotTheExpectedJsonIsAServerApiError() throws Exception {
        HttpServer http = StandIn.server().http();
        HttpContext notAList = http.createContext("/api/2/history", exchange -> {
            byte[] body = "{\"entries\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            assertEquals("Server API error", ApiClient.getHistory(1).getErrorMessage());
        } finally {
            http.removeContext(notAList);
        }
    }
}
