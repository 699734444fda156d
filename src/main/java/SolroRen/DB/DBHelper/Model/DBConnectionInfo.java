/*
 * Splits a connection string into a URL plus the user name and password taken from its query part.
 */
package SolroRen.DB.DBHelper.Model;

public class DBConnectionInfo {
    public String Url, UserName, Password;

    /**
     * Only text before the first ';' is used; e.g. "base?User=a&password=b;x" gives Url "base",
     * UserName "a", Password "b". Keys match case-insensitively, values keep their case, and
     * without '?' both credentials stay null.
     */
    public static DBConnectionInfo Parser(String connectionString) {
        String[] split = connectionString.split(";")[0].split("\\?");
        DBConnectionInfo info = new DBConnectionInfo();
        info.Url = split[0];
        if (split.length >= 2) {
            split = split[1].split("&");
            for (String item : split) {
                if (item.toLowerCase().indexOf("user=") == 0)
                    info.UserName = item.substring(5);
                if (item.toLowerCase().indexOf("password=") == 0)
                    info.Password = item.substring(9);
            }
        }

        return info;
    }
}
