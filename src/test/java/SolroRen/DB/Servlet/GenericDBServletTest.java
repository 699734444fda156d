/*
 * Runs GenericDBServlet in an embedded Jetty server and drives it over HTTP against a live
 * postgres table. It checks that PUT inserts, GET selects a page, POST updates by key and DELETE
 * removes matching rows, and that failures answer with status 500. Every test starts from a fresh
 * gdb_people table whose serial ids 1 to 4 hold the names x, x, y, x, with ages equal to the ids.
 * Results are checked both in the JSON answer (code, message, response) and by reading the table
 * back through sql on a separate connection.
 */
package SolroRen.DB.Servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GenericDBServletTest {
    private static final String connectionString = "jdbc:postgresql://localhost:5432/test?user=postgres&password=postgres";
    private static Server server;
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back from the connector
        // after start.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(GenericDBServlet.class, "/api/db/*");
        holder.setInitParameter("DBConnectionString", connectionString);
        server.setHandler(context);
        server.start();
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api/db/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void createTable() throws Exception {
        sql("DROP TABLE IF EXISTS gdb_people; CREATE TABLE gdb_people (id serial PRIMARY KEY, name text, age int, uid uuid, doc jsonb, tags text[]);"
                + "INSERT INTO gdb_people (name, age) VALUES ('x', 1), ('x', 2), ('y', 3), ('x', 4)");
    }

    @Test
    public void putInsertsRows() throws Exception {
        JSONObject answer = send("PUT", "gdb_people", "[{\"name\":\"z\",\"age\":5,\"uid\":\"a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11\",\"doc\":{\"k\":[1]},\"tags\":[\"a\",\"b c\"]},{\"name\":\"w\"}]", 200);
        // The new serial ids 5 and 6 come back as the response, one per inserted object.
        assertTrue(answer.toString(), new JSONObject("{\"code\":200,\"message\":\"success\",\"response\":[5,6]}").similar(answer));
        // The jsonb value is stored as the server renders it, with a space after the colon, and
        // the JSON array becomes the text[] value {a,"b c"}; the second object names only name, so
        // its other columns stay null.
        assertEquals("z 5 a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11 {\"k\": [1]} {a,\"b c\"}|w null null null null|",
                sql("SELECT concat_ws(' ', name, coalesce(age::text, 'null'), coalesce(uid::text, 'null'), coalesce(doc::text, 'null'), coalesce(tags::text, 'null')) FROM gdb_people WHERE id > 4 ORDER BY id"));
    }

    @Test
    public void getSelectsPageOfMatchingRows() throws Exception {
        // Rows named x have ids 1, 2 and 4. Ordered by key, with limit 1 and offset 1, the page
        // holds id 2, while total_count counts all three matches.
        JSONObject response = send("GET", "gdb_people?q=" + URLEncoder.encode("{\"name\":\"x\",\"__pg_limit\":1,\"__pg_offset\":1}", StandardCharsets.UTF_8), null, 200).getJSONObject("response");
        // The null uid, doc and tags columns do not appear in the returned row.
        assertTrue(response.toString(), new JSONArray("[{\"id\":2,\"name\":\"x\",\"age\":2}]").similar(response.getJSONArray("data")));
        assertTrue(response.toString(), new JSONObject("{\"limit\":1,\"offset\":1,\"total_count\":3}").similar(response.getJSONObject("page")));

        response = send("GET", "gdb_people", null, 200).getJSONObject("response");
        // Without q, all four rows come back in key order, so the third row is id 3.
        assertEquals(4, response.getJSONArray("data").length());
        assertEquals(3, response.getJSONArray("data").getJSONObject(2).getInt("id"));
    }

    @Test
    public void postUpdatesRowByKey() throws Exception {
        assertEquals(1, send("POST", "gdb_people", "{\"id\":3,\"age\":30}", 200).getInt("response"));
        // NULLIF hides every age that still equals its id, so only the updated row shows its new
        // age of 30.
        assertEquals("1 x|2 x|3 y 30|4 x|", sql("SELECT concat_ws(' ', id, name, NULLIF(age, id)) FROM gdb_people ORDER BY id"));
    }

    @Test
    public void deleteRemovesMatchingRows() throws Exception {
        // Three rows are named x, so only id 3 is left.
        assertEquals(3, send("DELETE", "gdb_people?q=" + URLEncoder.encode("{\"name\":\"x\"}", StandardCharsets.UTF_8), null, 200).getInt("response"));
        assertEquals("3|", sql("SELECT id FROM gdb_people"));
    }

    @Test
    public void errorsAnswer500() throws Exception {
        assertError(send("GET", "gdb_nosuch", null, 500), "gdb_nosuch");
        // The underscore is taken literally, so this name matches no table instead of matching
        // gdb_people.
        assertError(send("GET", "gdb_peopl_", null, 500), "gdb_peopl_");
        assertError(send("GET", "gdb_people?q=" + URLEncoder.encode("{\"nosuch\":1}", StandardCharsets.UTF_8), null, 500), "nosuch");
        assertError(send("PUT", "gdb_people", "not json", 500), "JSONArray");
        // The object lacks the key column id, so the update is refused.
        assertError(send("POST", "gdb_people", "{\"age\":1}", 500), "key column id");
    }

    private static void assertError(JSONObject answer, String messagePart) {
        assertEquals(answer.toString(), 500, answer.getInt("code"));
        assertTrue(answer.toString(), answer.getString("message").contains(messagePart));
        assertTrue(answer.isNull("response"));
    }

    private static JSONObject send(String method, String path, String body, int status) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The body is passed as the failure message, so a wrong status shows the server's answer.
        assertEquals(response.body(), status, response.statusCode());
        return new JSONObject(response.body());
    }

    // Runs the statements and gives the last one's rows, the first column of each followed by '|'.
    private static String sql(String statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(connectionString); Statement statement = connection.createStatement()) {
            StringBuilder rows = new StringBuilder();
            // execute returns true only when the first result is a result set; otherwise the
            // string stays empty.
            if (statement.execute(statements)) {
                ResultSet rs = statement.getResultSet();
                while (rs.next())
                    rows.append(rs.getString(1)).append('|');
            }
            return rows.toString();
        }
    }
}
