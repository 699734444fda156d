/*
 * Holds a table's name and columns; toString writes one ColumnInfo line per column, each ending in
 * Config.NewLine, and leaves out the name.
 */
package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.Config;

import java.util.ArrayList;

public class TableInfo {
    public String name;
    public ArrayList<ColumnInfo> columnList;

    public TableInfo() {
        this.columnList = new ArrayList<ColumnInfo>();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo param : this.columnList) {
            sb.append(param.toString());
            sb.append(Config.NewLine);
        }
        return sb.toString();
    }
}
