/*
 * Lists the supported database kinds; toString returns the display name, e.g. "Microsoft SQL
 * Server" for MicrosoftSQLServer.
 */
package SolroRen.DB.DBHelper.Model;

public enum DBTypeInfo {
    MySql("MySql"),
    MicrosoftSQLServer("Microsoft SQL Server"),
    PostgreSQL("PostgreSQL");

    private String name;

    private DBTypeInfo(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
