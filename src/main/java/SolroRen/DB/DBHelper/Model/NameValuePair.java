package SolroRen.DB.DBHelper.Model;

public  class NameValuePair {
    public String id;
    public Object value;

    public NameValuePair() {
    }

    public NameValuePair(String __id, Object __value) {
        this.id = __id;
        this.value = __value;
    }
}
