/*
 * Describes one database column from JDBC metadata and classifies it. The annotated fields take
 * the column labels of a DatabaseMetaData.getColumns row. The predicate methods combine sqlType, a
 * java.sql.Types code, with the type name to spot JSON, boolean, UUID, serial, array and struct
 * columns. getJavaClassNameBySqlType checks those predicates in a fixed order to choose a Java
 * type name, falling back to DBHelper's lookup maps. Struct columns keep their member columns in
 * columnList, which getStructElementColumn relies on.
 */
package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.DBHelper.DBHelper;
import SolroRen.DB.Utility;

import java.sql.Types;
import java.util.ArrayList;

public class ColumnInfo {
    @DBColumnAttribute(columnName = "COLUMN_NAME")
    public String columnName;
    @DBColumnAttribute(columnName = "COLUMN_SIZE")
    public int columnSize;
    @DBColumnAttribute(columnName = "DATA_TYPE")
    public int sqlType;
    @DBColumnAttribute(columnName = "TYPE_NAME")
    public String sqlTypeName;
    /**
     * Not annotated, so it is filled in separately; isSqlTimeStampType calls equalsIgnoreCase on
     * it, so it must be non-null for TIMESTAMP columns.
     */
    public String javaClassName;
    @DBColumnAttribute(columnName = "IS_NULLABLE")
    public boolean nullable;
    @DBColumnAttribute(columnName = "IS_AUTOINCREMENT")
    public boolean autoIncrement;
    @DBColumnAttribute(columnName = "ORDINAL_POSITION")
    public int position;
    @DBColumnAttribute(columnName = "COLUMN_DEF")
    public String defaultValue;
    public boolean isKey;
    /**
     * Member columns of a STRUCT column, searched by getStructElementColumn; it stays empty for
     * other types.
     */
    public ArrayList<ColumnInfo> columnList;

    public ColumnInfo() {
        this.columnList = new ArrayList<ColumnInfo>();
    }

    @Override
    public String toString() {
        return String.format("%s(%s - %s) :%s", this.columnName, this.sqlTypeName, this.javaClassName, this.isKey);
    }

    private String arrayElementTypeName;

    /**
     * Drops the first character of the type name and keeps the result in arrayElementTypeName,
     * e.g. an ARRAY column with sqlTypeName "_int4" yields "int4"; non-array columns get null.
     */
    public String getArrayElementTypeName() {
        if (Utility.IsNullOrEmpty(this.arrayElementTypeName)) {
            if (this.sqlType == Types.ARRAY)
                this.arrayElementTypeName = this.sqlTypeName.substring(1);
        }

        return this.arrayElementTypeName;
    }

    private Integer arrayElementType = null;

    public Integer getArrayElementType() throws IllegalAccessException {
        if (this.arrayElementType == null) {
            if (this.sqlType == Types.ARRAY) {
                return DBHelper.sqlTypeNameToType(this.getArrayElementTypeName());
            }
        }
        // Reached for non-array columns, returning the field's initial null.
        return arrayElementType;
    }


    /**
     * Matches member names case-insensitively; throws IllegalArgumentException when the column is
     * not a STRUCT or no member matches.
     */
    public ColumnInfo getStructElementColumn(String elementName) {
        if (this.sqlType == Types.STRUCT) {
            for (ColumnInfo column : this.columnList) {
                if (column.columnName.equalsIgnoreCase(elementName))
                    return column;
            }
            throw new IllegalArgumentException(String.format("We can't find element %s in this struct", elementName));
        } else {
            throw new IllegalArgumentException("This is not struct type");
        }
    }


    public boolean sameColumnName(String columnName) {

        if (this.sqlType == Types.STRUCT) {
            // For a STRUCT, "address.city" compares as "address"; a name starting with a dot is
            // left whole because the index must be positive.
            int subQueryIndex = columnName.indexOf(".");
            if (subQueryIndex > 0) {
                columnName = columnName.substring(0, subQueryIndex);
            }
        }
        return this.columnName.equalsIgnoreCase(columnName);
    }


    public boolean isSqlJsonType() {
        // && binds tighter than ||, so a "json" name matches for any sqlType while "jsonb" also
        // needs Types.OTHER.
        return this.sqlTypeName.equalsIgnoreCase("json") || this.sqlTypeName.equalsIgnoreCase("jsonb") && this.sqlType == Types.OTHER;
    }

    public boolean isSqlBoolType() {
        // Also accepts a BIT column whose type name is "bool".
        return this.sqlType == Types.BOOLEAN || this.sqlTypeName.equalsIgnoreCase("bool") && this.sqlType == Types.BIT;
    }


    public boolean isSqlTimeStampType() {
        return this.sqlType == Types.TIMESTAMP && this.javaClassName.equalsIgnoreCase("java.sql.Timestamp");
    }


    public boolean isUUIDType() {
        return this.sqlType == Types.OTHER && this.sqlTypeName.equalsIgnoreCase("uuid");
    }


    public boolean isSerialType() {
        return this.sqlTypeName.equalsIgnoreCase("serial");
    }

    public boolean isPasswordType() {
        return this.sqlType == Types.OTHER && this.sqlTypeName.equalsIgnoreCase("chkpass");
    }

    public boolean hasDefaultValue() {
        return !Utility.IsNullOrEmpty(defaultValue);
    }


    /**
     * Order matters: UUID, serial and JSON/STRUCT are checked before the generic Types lookup. An
     * array maps its element name, e.g. "_int4" looks up "int4" in postgreSQLTypeNameToJava and
     * appends "[]".
     */
    public String getJavaClassNameBySqlType() {

        if (this.isUUIDType()) {
            return "java.util.UUID";
        }

        if (this.isSerialType()) {
            return "Long";
        }

        // JSON and STRUCT columns get placeholder text instead of a class name.
        if (this.isUnknownJavaType())
            return "[mapping java object here]";

        if (this.isPasswordType()) {
            return "String";
        }

        if (this.sqlType == Types.ARRAY) {
            return DBHelper.postgreSQLTypeNameToJava.get(this.getArrayElementTypeName()) + "[]";
        }

        return DBHelper.sqlTypeToJava.get(this.sqlType);

    }


    public boolean isUnknownJavaType() {
        return this.isSqlJsonType() || this.sqlType == Types.STRUCT;

    }

    public boolean isNumberType() {

        return DBHelper.numberTypes.contains(this.sqlType);
    }


    public boolean isDateType() {
        return this.sqlType == Types.TIMESTAMP || this.sqlType == Types.DATE;
    }

}
