/*
 * Lists the parameter kinds that SPInfo entries carry; ReadOutputParameterList reads only Out and
 * InOut.
 */
package SolroRen.DB.DBHelper.Model;

// The kinds of procedure column that java.sql.DatabaseMetaData names.
public enum ParameterTypeInfo {
    procedureColumnUnknown,
    procedureColumnIn,
    procedureColumnInOut,
    procedureColumnOut,
    procedureColumnReturn,
    procedureColumnResult
}
