/*
 * Pairs a reflected field with its DBColumnAttribute.
 */
package SolroRen.DB.DBHelper.Model;

import java.lang.reflect.Field;

public class FieldInfo {
    public Field field;
    public DBColumnAttribute columnAttribute;
}
