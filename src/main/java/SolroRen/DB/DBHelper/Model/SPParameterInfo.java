/*
 * Describes one stored procedure parameter: its value, its parameter kind and its SQL type code
 * and name.
 */
package SolroRen.DB.DBHelper.Model;

import java.sql.Types;

public class SPParameterInfo {
    public String parameterName;
    public Object parameterValue;
    public ParameterTypeInfo parameterType;
    public int sqlTypes;
    public String sqlTypeName;

    @Override
    public String toString() {
        return String.format("%s(%s)", this.parameterName, this.parameterType);
    }

    /**
     * Only parameters of kind procedureColumnReturn report true.
     */
    public boolean isIgnore() {
        return this.parameterType == ParameterTypeInfo.procedureColumnReturn;
    }

    public boolean isRefcursor() {
        // A refcursor is recognised by Types.OTHER together with the type name, compared
        // case-insensitively.
        return this.sqlTypes == Types.OTHER && this.sqlTypeName.equalsIgnoreCase("refcursor");
    }
}
