/*
 * Runtime-retained marker, readable by reflection, that ties a field or parameter to a result
 * column name; columnName defaults to empty and isEntity to false.
 */
package SolroRen.DB.DBHelper.Model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface DBColumnAttribute {
    String columnName() default "";

    boolean isEntity() default false;
}
