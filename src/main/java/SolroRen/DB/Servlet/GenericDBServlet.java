/*
 * Serves one table per URL under /api/db/<table> as a JSON HTTP API: GET selects, PUT inserts,
 * DELETE deletes and POST updates. Every handler passes an Operation to responseFactory. It opens
 * a GenericDBHelper from the servlet's DBConnectionString init parameter, sets the operation's
 * params to the helper and the table name from the path, runs it and closes the helper. The string
 * result is wrapped in a {code, message, response} envelope with status 200, and any exception
 * gives the same envelope with status 500.
 */
package SolroRen.DB.Servlet;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.DBHelper.Model.Operation;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(name = "GenericDBServlet", urlPatterns = "/api/db/*")
public class GenericDBServlet extends HttpServlet {

    // select
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        this.responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                // this.params is needed because the local params map declared below shadows the
                // field from there on; index 0 is the helper and 1 the table name, as set by
                // responseFactory.
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];

                CaseInsensitiveMap params = readParameters(req);

                JSONObject selectQuery = new JSONObject();

                // The optional q request parameter holds the query as JSON text; without it an
                // empty object is passed, and malformed text throws and yields a 500.
                if (params.containsKey("q")) {
                    selectQuery = new JSONObject(params.get("q").toString());
                }


                JSONObject response = dbHelper.selectToJson(tableName, selectQuery);

                if (response == null || !response.has("data"))
                    return null;

                // The helper's data and page values are arrays whose first element holds the rows
                // array and the page object; they are unwrapped in place before serialising.
                JSONArray data = (JSONArray) response.getJSONArray("data").get(0);
                JSONObject page = (JSONObject) response.getJSONArray("page").get(0);

                response.put("data", data);
                response.put("page", page);

                return response.toString();
            }
        });
    }

    // insert
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        this.responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) params[0];
                String tableName = (String) params[1];
                // The body lines are joined and must form a JSON array; the list returned by
                // insert is serialised with Utility.toJson.
                String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                JSONArray content = new JSONArray(payLoad);

                List<Object> response = dbHelper.insert(tableName, content);

                return Utility.toJson(response);
            }
        });
    }


    // delete
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        this.responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];

                CaseInsensitiveMap params = readParameters(req);

                JSONObject selectQuery = new JSONObject();

                if (params.containsKey("q")) {
                    selectQuery = new JSONObject(params.get("q").toString());
                }

                // The Integer from delete is returned as decimal text, so the envelope's response
                // is a bare number.
                Integer response = dbHelper.delete(tableName, selectQuery);

                return response.toString();
            }
        });
    }


    // update
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        this.responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) params[0];
                String tableName = (String) params[1];
                String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                // Unlike PUT, the body must be a single JSON object.
                JSONObject content = new JSONObject(payLoad);

                Integer response = dbHelper.update(tableName, content);

                return response.toString();
            }
        });
    }


    private void responseFactory(HttpServletRequest req, HttpServletResponse resp, Operation<String> operation) throws IOException {
        String dbString = this.getDBConnectionString();

        // A new helper is made per request, and try-with-resources closes it after the response is
        // written, on success or failure.
        try (GenericDBHelper dbHelper = new GenericDBHelper(dbString)) {

            String tableName = this.getTableName(req);
            // Replaces any constructor arguments; the operation reads its helper and table name
            // from here.
            operation.params = new Object[]{dbHelper, tableName};
            this.buildSuccessResponse(resp, operation.call());

        } catch (Exception ex) {
            // Failures from building the helper, parsing the path, running the operation or
            // writing the success response all end here.
            buildErrorResponse(resp, ex);
        }
    }


    private void buildSuccessResponse(HttpServletResponse resp, String response) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(Config.DefaultEncoding);
        resp.setHeader("x-solroren-db-api", Config.Version);
        PrintWriter out = resp.getWriter();
        out.print(generateJson(HttpServletResponse.SC_OK, "success", response));
    }


    private void buildErrorResponse(HttpServletResponse resp, Exception ex) throws IOException {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(Config.DefaultEncoding);
        resp.setHeader("x-solroren-db-api", Config.Version);
        PrintWriter out = resp.getWriter();
        // The message goes through Utility.JsonQuote because generateJson inserts it between
        // quotes unchanged.
        out.print(generateJson(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utility.JsonQuote(ex.getMessage()), null));
    }


    /**
     * Builds the envelope by formatting: response must already be JSON text and is inserted raw,
     * and null becomes the literal null, e.g. (200, "success", "5") gives
     * {"code":200,"message":"success","response":5}.
     */
    private String generateJson(int statusCode, String errorMessage, String response) {
        if (response == null)
            response = "null";

        return String.format("{\"code\":%s,\"message\":\"%s\",\"response\":%s}", statusCode, errorMessage, response);
    }


    /**
     * Strips the context path, servlet path and one slash from the URI. With context "/app" and
     * servlet path "/api/db", "/app/api/db/users" gives "users", and a deeper path such as
     * "users/1" is kept whole. A URI ending at "/app/api/db" throws
     * StringIndexOutOfBoundsException, which responseFactory turns into a 500.
     */
    private String getTableName(HttpServletRequest request) {

        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath().concat(request.getServletPath()) + "/";
        return requestURI.substring(contextPath.length());
    }


    private CaseInsensitiveMap readParameters(HttpServletRequest request) {

        Enumeration list = request.getParameterNames();

        // Case-insensitive, so "Q" matches a lookup of "q"; for repeated names getParameter keeps
        // only the first value.
        CaseInsensitiveMap passedParameters = new CaseInsensitiveMap();
        while (list.hasMoreElements()) {
            String key = (String) list.nextElement();
            passedParameters.put(key, request.getParameter(key));
        }

        return passedParameters;
    }


    private String getDBConnectionString() {
        // Yields null when the init parameter is not configured.
        return this.getServletConfig().getInitParameter("DBConnectionString");
    }
}
