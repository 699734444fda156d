/*
 * Names the two command kinds, SQL text and stored procedure; getTypeValue returns text equal to
 * the constant's name.
 */
package SolroRen.DB.DBHelper.Model;

public enum  CommandTypeInfo{
    TSQL("TSQL"),
    StoredProcedure("StoredProcedure");

    private String value;
    CommandTypeInfo(String value) {
        this.value = value;
    }
    public String getTypeValue()
    {
        return value;
    }
}
