/*
 * Has the same three fields as the JSON envelope the servlet writes.
 */
package SolroRen.DB.Servlet;

public class GenericDBResponse {
    public int	 code;
    public String message;
    public Object response;
}
