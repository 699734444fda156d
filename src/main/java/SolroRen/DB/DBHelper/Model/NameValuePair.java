/*
 * Holds one named value: an id string and an arbitrary object.
 */
package SolroRen.DB.DBHelper.Model;

public  class NameValuePair {
    public String id;
    public Object value;

    public NameValuePair() {
    }

    public NameValuePair(String id, Object value) {
        this.id = id;
        this.value = value;
    }
}
