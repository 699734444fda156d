/*
 * Describes a stored procedure: its name, database, call text and ordered parameters, plus a
 * return flag that starts false.
 */
package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.Config;

import java.util.ArrayList;
import java.util.List;

public class SPInfo {
    public String spName, dbName, sqlCall;
    public List<SPParameterInfo> parameterList;
    public boolean hasReturn;

    public SPInfo() {
        this.parameterList = new ArrayList<SPParameterInfo>();
        this.hasReturn = false;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Prints dbName.spName, then one parameter per line, each followed by Config.NewLine.
        sb.append(String.format("%s.%s", this.dbName, this.spName));
        sb.append(Config.NewLine);
        for (SPParameterInfo param : this.parameterList) {
            sb.append(param.toString());
            sb.append(Config.NewLine);
        }
        return sb.toString();
    }
}
