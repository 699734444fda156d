/*
 * Maps between JDBC type codes, postgres type names and Java class names, and reads column layouts
 * from result-set metadata, composite types and procedure outputs. The static maps are filled once
 * when the class loads, and postgreSQLTypeNameToJava is derived from the other two, so every
 * lookup depends on that block having run. findTypeInfo runs a one-row query and passes its
 * metadata to findResultsColumnInfo. quote is the identifier quoting that GenericDBHelper also
 * uses when it builds SQL.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.ParameterTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.SPParameterInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库元数据和类型的辅助方法
 */
public class DBHelper
{
	/**
	 * 数字类型的java.sql.Types值
	 */
	public static final List<Integer> numberTypes = Arrays.asList(Types.BIGINT, Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.NUMERIC, Types.INTEGER, Types.REAL, Types.SMALLINT, Types.TINYINT);

	/**
	 * java.sql.Types值对应的java类名
	 */
	public static final Map<Integer, String> sqlTypeToJava = new HashMap<Integer, String>();

	/**
	 * postgres类型名对应的java.sql.Types值
	 */
	private static final Map<String, Integer> postgreSQLTypeNameToType = new HashMap<String, Integer>();

	/**
	 * postgres类型名对应的java类名
	 */
	public static final Map<String, String> postgreSQLTypeNameToJava = new HashMap<String, String>();

	static
	{
		// Only these fifteen codes have a Java name; any other code, such as Types.ARRAY or
		// Types.OTHER, gets null from this map.
		sqlTypeToJava.put(Types.BIT, "Boolean");
		sqlTypeToJava.put(Types.BOOLEAN, "Boolean");
		sqlTypeToJava.put(Types.SMALLINT, "Integer");
		sqlTypeToJava.put(Types.INTEGER, "Integer");
		sqlTypeToJava.put(Types.BIGINT, "Long");
		sqlTypeToJava.put(Types.REAL, "Float");
		sqlTypeToJava.put(Types.DOUBLE, "Double");
		sqlTypeToJava.put(Types.NUMERIC, "java.math.BigDecimal");
		sqlTypeToJava.put(Types.DECIMAL, "java.math.BigDecimal");
		sqlTypeToJava.put(Types.CHAR, "String");
		sqlTypeToJava.put(Types.VARCHAR, "String");
		sqlTypeToJava.put(Types.DATE, "java.sql.Date");
		sqlTypeToJava.put(Types.TIME, "java.sql.Time");
		sqlTypeToJava.put(Types.TIMESTAMP, "java.sql.Timestamp");
		sqlTypeToJava.put(Types.BINARY, "byte[]");

		// Keys are lower case because sqlTypeNameToType lower-cases its argument before the
		// lookup; text and varchar both map to VARCHAR, and timestamp and timestamptz both map to
		// TIMESTAMP.
		postgreSQLTypeNameToType.put("int2", Types.SMALLINT);
		postgreSQLTypeNameToType.put("int4", Types.INTEGER);
		postgreSQLTypeNameToType.put("int8", Types.BIGINT);
		postgreSQLTypeNameToType.put("float4", Types.REAL);
		postgreSQLTypeNameToType.put("float8", Types.DOUBLE);
		postgreSQLTypeNameToType.put("numeric", Types.NUMERIC);
		postgreSQLTypeNameToType.put("text", Types.VARCHAR);
		postgreSQLTypeNameToType.put("varchar", Types.VARCHAR);
		postgreSQLTypeNameToType.put("bpchar", Types.CHAR);
		postgreSQLTypeNameToType.put("bool", Types.BIT);
		postgreSQLTypeNameToType.put("date", Types.DATE);
		postgreSQLTypeNameToType.put("timestamp", Types.TIMESTAMP);
		postgreSQLTypeNameToType.put("timestamptz", Types.TIMESTAMP);
		postgreSQLTypeNameToType.put("bytea", Types.BINARY);
		// Chains the two maps, so it must come after the sqlTypeToJava entries: int2 goes to
		// SMALLINT and then to Integer, and bytea goes to BINARY and then to byte[].
		for (Map.Entry<String, Integer> entry : postgreSQLTypeNameToType.entrySet())
			postgreSQLTypeNameToJava.put(entry.getKey(), sqlTypeToJava.get(entry.getValue()));
	}

	/**
	 * 类型名(JDBC或postgres)对应的java.sql.Types值, 未知类型为OTHER
	 *
	 * @param typeName
	 * @return
	 * @throws IllegalAccessException
	 */
	public static int sqlTypeNameToType(String typeName) throws IllegalAccessException
	{
		// Postgres names are tried first: varchar is found here as VARCHAR, while integer misses
		// and falls through to the reflective lookup.
		Integer type = postgreSQLTypeNameToType.get(typeName.toLowerCase());
		if (type != null)
			return type;
		try
		{
			// Reads the static int constant of java.sql.Types named by the upper-cased type name,
			// so integer gives Types.INTEGER; getInt takes null because the field is static.
			return Types.class.getField(typeName.toUpperCase()).getInt(null);
		}
		catch (NoSuchFieldException e)
		{
			// A name with no Types constant, such as json, is reported as OTHER instead of
			// failing.
			return Types.OTHER;
		}
	}

	/**
	 * 读取结果集的列信息
	 *
	 * @param metaData
	 * @return
	 * @throws SQLException
	 */
	public static TableInfo findResultsColumnInfo(ResultSetMetaData metaData) throws SQLException
	{
		TableInfo table = new TableInfo();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			ColumnInfo column = new ColumnInfo();
			// The label is read rather than the name, so an alias given with AS becomes the column
			// name.
			column.columnName = metaData.getColumnLabel(i);
			column.sqlType = metaData.getColumnType(i);
			column.sqlTypeName = metaData.getColumnTypeName(i);
			column.javaClassName = metaData.getColumnClassName(i);
			column.columnSize = metaData.getPrecision(i);
			table.columnList.add(column);
		}
		return table;
	}

	/**
	 * 读取自定义类型(STRUCT)的字段信息
	 *
	 * @param connection
	 * @param typeName
	 * @return
	 * @throws SQLException
	 */
	public static TableInfo findTypeInfo(Connection connection, String typeName) throws SQLException
	{
		// The driver lists no fields of a composite type, so they are read from the metadata of
		// a row of that type.
		try (Statement statement = connection.createStatement())
		{
			// (NULL::type).* expands one null value of the composite into one column per field, so
			// for djr_addr the metadata lists city, zip and codes with their types; the result set
			// is closed along with the statement.
			ResultSet rs = statement.executeQuery(String.format("SELECT (NULL::%s).*", quote(typeName)));
			return findResultsColumnInfo(rs.getMetaData());
		}
	}

	/**
	 * 给标识符(表名, 列名, 类型名)加上双引号
	 */
	static String quote(String identifier)
	{
		// Each embedded double quote is doubled, so my"t becomes "my""t", and the quoted name is
		// then matched exactly, including case.
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * 读取存储过程的输出参数(Out, InOut)
	 *
	 * @param spInfo
	 * @param statement
	 * @param dbType
	 * @return 参数名和值
	 * @throws SQLException
	 */
	public static Map<String, Object> ReadOutputParameterList(SPInfo spInfo, CallableStatement statement, DBTypeInfo dbType) throws SQLException
	{
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		for (int i = 0; i < spInfo.parameterList.size(); i++)
		{
			SPParameterInfo param = spInfo.parameterList.get(i);
			boolean isOutput = param.parameterType == ParameterTypeInfo.procedureColumnOut || param.parameterType == ParameterTypeInfo.procedureColumnInOut;
			// A postgres refcursor has already been read by DBJsonReader.Read with FETCH ALL.
			if (isOutput && !(dbType == DBTypeInfo.PostgreSQL && param.isRefcursor()))
				output.put(param.parameterName, statement.getObject(i + 1));
		}
		return output;
	}
}
