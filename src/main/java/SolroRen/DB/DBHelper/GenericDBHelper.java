/*
 * Runs generic select, insert, update and delete on any table over one JDBC connection opened from
 * a connection string. Each operation first reads the table's columns and primary key from
 * DatabaseMetaData through findTableInfo. It then resolves every JSON key to a ColumnInfo with
 * findColumn and builds SQL with quoted identifiers and ? placeholders. The callers and where fill
 * two parallel lists, columns and values, in placeholder order, and prepare binds them by
 * position, converting JSON values by column type. The helper owns its connection until close, so
 * it belongs in try-with-resources.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.DBColumnAttribute;
import SolroRen.DB.DBHelper.Model.DBConnectionInfo;
import SolroRen.DB.DBHelper.Model.FieldInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任意数据表的查询, 插入, 更新和删除
 */
public class GenericDBHelper
implements AutoCloseable
{
	/**
	 * ColumnInfo中带DBColumnAttribute的字段, 对应DatabaseMetaData.getColumns的列
	 */
	private static final List<FieldInfo> columnFields = new ArrayList<FieldInfo>();

	/**
	 * Runs once per class load and keeps only the public ColumnInfo fields that carry
	 * DBColumnAttribute; findTableInfo copies each of these from the getColumns column that the
	 * annotation names.
	 */
	static
	{
		for (Field field : ColumnInfo.class.getFields())
		{
			FieldInfo info = new FieldInfo();
			info.field = field;
			info.columnAttribute = field.getAnnotation(DBColumnAttribute.class);
			if (info.columnAttribute != null)
				columnFields.add(info);
		}
	}

	private final Connection connection;

	public GenericDBHelper(String connectionString) throws SQLException
	{
		DBConnectionInfo info = DBConnectionInfo.Parser(connectionString);
		connection = DriverManager.getConnection(info.Url, info.UserName, info.Password);
	}

	@Override
	public void close() throws SQLException
	{
		connection.close();
	}

	/**
	 * 查询一页符合条件的数据, 按主键排序
	 *
	 * @param tableName
	 * @param q 列名(或 列名.字段名)和值, 以及分页参数
	 * @return DBJsonReader的结果, 没有数据时为null
	 * @throws Exception
	 */
	public JSONObject selectToJson(String tableName, JSONObject q) throws Exception
	{
		TableInfo table = findTableInfo(tableName);
		// The page's size and offset stand twice among the parameters: in the result columns
		// before the filter's values, and in LIMIT and OFFSET after them.
		List<Object> page = new ArrayList<Object>();
		// q.opt gives null when no limit is sent, and LIMIT NULL puts no bound on the page, so a
		// request without q returns every row; the offset defaults to 0.
		page.add(q.opt(Config.keyPageLimit));
		page.add(q.has(Config.keyPageOffset) ? q.get(Config.keyPageOffset) : 0);
		// Two null columns pair with the limit and offset in the result columns; prepare reads
		// columns.get(i) only when the value is a JSONArray.
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>(Collections.nCopies(2, (ColumnInfo)null));
		List<Object> values = new ArrayList<Object>(page);
		String where = where(table, q, columns, values);
		columns.addAll(Collections.nCopies(2, (ColumnInfo)null));
		values.addAll(page);

		List<String> keys = keyNames(table);
		// count(*) OVER () is computed before LIMIT, so total_count counts all matches. For name x
		// over ids 1, 2 and 4 with limit 1 and offset 1, the page holds only id 2 while
		// total_count is 3. A table without a key gets no ORDER BY.
		String sql = String.format("SELECT *, count(*) OVER () AS %s, ?::bigint AS %s, ?::bigint AS %s FROM %s%s%s LIMIT ? OFFSET ?", DBHelper.quote(Config.keyTotalCount), DBHelper.quote(Config.keyPageLimit), DBHelper.quote(Config.keyPageOffset), DBHelper.quote(table.name), where, keys.isEmpty() ? "" : " ORDER BY " + String.join(", ", keys));
		try (PreparedStatement statement = prepare(sql, columns, values))
		{
			statement.execute();
			return new DBJsonReader(statement, null).Read();
		}
	}

	/**
	 * 每个对象插入一行
	 *
	 * @param tableName
	 * @param rows
	 * @return 每个新行的主键值
	 * @throws Exception
	 */
	public List<Object> insert(String tableName, JSONArray rows) throws Exception
	{
		TableInfo table = findTableInfo(tableName);
		List<String> keys = keyNames(table);
		// Only the first key column is returned, and a table with no key gets RETURNING NULL, so
		// every output entry is then null.
		String key = keys.isEmpty() ? "NULL" : keys.get(0);

		List<Object> output = new ArrayList<Object>();
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
			List<Object> values = new ArrayList<Object>();
			List<String> names = new ArrayList<String>();
			// Every JSON key must name a column, otherwise findColumn throws before anything is
			// sent; columns missing from the object take their defaults, as the serial id does.
			for (String name : row.keySet())
			{
				ColumnInfo column = findColumn(table, name);
				columns.add(column);
				values.add(row.get(name));
				names.add(DBHelper.quote(column.columnName));
			}
			String sql = String.format("INSERT INTO %s (%s) VALUES (%s) RETURNING %s", DBHelper.quote(table.name), String.join(", ", names), String.join(", ", Collections.nCopies(names.size(), "?")), key);
			try (PreparedStatement statement = prepare(sql, columns, values); ResultSet rs = statement.executeQuery())
			{
				rs.next();
				output.add(rs.getObject(1));
			}
		}
		return output;
	}

	/**
	 * 按主键更新一行
	 *
	 * @param tableName
	 * @param row 主键列选择行, 其它列是新值
	 * @return 更新的行数
	 * @throws Exception
	 */
	public Integer update(String tableName, JSONObject row) throws Exception
	{
		TableInfo table = findTableInfo(tableName);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		List<Object> values = new ArrayList<Object>();
		List<String> sets = new ArrayList<String>();
		JSONObject key = new JSONObject();
		for (String name : row.keySet())
		{
			ColumnInfo column = findColumn(table, name);
			// Key columns go to the WHERE clause under their catalog name and all others go to
			// SET, so {id:3, age:30} gives UPDATE "gdb_people" SET "age" = ? WHERE "id" = ?.
			if (column.isKey)
				key.put(column.columnName, row.get(name));
			else
			{
				columns.add(column);
				values.add(row.get(name));
				sets.add(DBHelper.quote(column.columnName) + " = ?");
			}
		}
		// Every key column must be present, so a composite key is never matched in part; after
		// this check, key is empty only when the table has no primary key.
		for (ColumnInfo column : table.columnList)
			if (column.isKey && !key.has(column.columnName))
				throw new IllegalArgumentException(String.format("The row has no key column %s", column.columnName));
		if (key.isEmpty())
			throw new IllegalArgumentException(String.format("Table %s has no primary key", table.name));

		// The SET values are already in the lists, and where appends the key values after them, in
		// the same order as the placeholders.
		String sql = String.format("UPDATE %s SET %s%s", DBHelper.quote(table.name), String.join(", ", sets), where(table, key, columns, values));
		try (PreparedStatement statement = prepare(sql, columns, values))
		{
			return statement.executeUpdate();
		}
	}

	/**
	 * 删除符合条件的行
	 *
	 * @param tableName
	 * @param q 列名(或 列名.字段名)和值
	 * @return 删除的行数
	 * @throws Exception
	 */
	public Integer delete(String tableName, JSONObject q) throws Exception
	{
		TableInfo table = findTableInfo(tableName);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		List<Object> values = new ArrayList<Object>();
		// An empty q gives no WHERE clause, so every row of the table is deleted.
		String sql = "DELETE FROM " + DBHelper.quote(table.name) + where(table, q, columns, values);
		try (PreparedStatement statement = prepare(sql, columns, values))
		{
			return statement.executeUpdate();
		}
	}

	/**
	 * 从数据库元数据读取表的列和主键
	 *
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	private TableInfo findTableInfo(String tableName) throws Exception
	{
		DatabaseMetaData metaData = connection.getMetaData();
		TableInfo table = new TableInfo();
		// getColumns takes a pattern: '_' and '%' in the name are escaped so that it names one table.
		String escape = metaData.getSearchStringEscape();
		// The escape character is doubled first so that the escapes added next are not doubled
		// again; with a backslash escape, gdb_peopl_ becomes gdb\_peopl\_, which does not match
		// gdb_people.
		String pattern = tableName.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
		try (ResultSet rs = metaData.getColumns(null, null, pattern, null))
		{
			while (rs.next())
			{
				table.name = rs.getString("TABLE_NAME");
				ColumnInfo column = new ColumnInfo();
				for (FieldInfo info : columnFields)
				{
					Object value = rs.getObject(info.columnAttribute.columnName());
					// IS_NULLABLE and IS_AUTOINCREMENT are YES or NO.
					info.field.set(column, info.field.getType() == boolean.class ? "YES".equals(value) : value);
				}
				// Composite columns get their field list here, so that where can resolve keys of
				// the form column.field.
				if (column.sqlType == Types.STRUCT)
					column.columnList = DBHelper.findTypeInfo(connection, column.sqlTypeName).columnList;
				table.columnList.add(column);
			}
		}
		if (table.columnList.isEmpty())
			throw new IllegalArgumentException(String.format("Table %s not found", tableName));

		// getPrimaryKeys takes a plain name, not a pattern, so the catalog name is passed
		// unescaped.
		try (ResultSet rs = metaData.getPrimaryKeys(null, null, table.name))
		{
			while (rs.next())
				findColumn(table, rs.getString("COLUMN_NAME")).isKey = true;
		}
		return table;
	}

	/**
	 * 主键列名(已加引号)
	 */
	private static List<String> keyNames(TableInfo table)
	{
		List<String> keys = new ArrayList<String>();
		for (ColumnInfo column : table.columnList)
			if (column.isKey)
				keys.add(DBHelper.quote(column.columnName));
		return keys;
	}

	private static ColumnInfo findColumn(TableInfo table, String name)
	{
		for (ColumnInfo column : table.columnList)
			if (column.sameColumnName(name))
				return column;
		throw new IllegalArgumentException(String.format("Column %s not found in table %s", name, table.name));
	}

	/**
	 * 由查询条件生成WHERE子句(各条件为相等, 用AND连接), 并收集要绑定的列和值
	 */
	private static String where(TableInfo table, JSONObject q, List<ColumnInfo> columns, List<Object> values)
	{
		List<String> conditions = new ArrayList<String>();
		for (String key : q.keySet())
		{
			if (key.equals(Config.keyPageLimit) || key.equals(Config.keyPageOffset))
				continue;
			ColumnInfo column = findColumn(table, key);
			String name = DBHelper.quote(column.columnName);
			int dot = key.indexOf('.');
			// For the key addr.city on a composite column addr, the condition becomes
			// ("addr")."city" = ?, and the field's own ColumnInfo is bound, so the value is
			// converted by the field's type.
			if (column.sqlType == Types.STRUCT && dot > 0)// 自定义类型的字段: 列名.字段名
			{
				column = column.getStructElementColumn(key.substring(dot + 1));
				name = String.format("(%s).%s", name, DBHelper.quote(column.columnName));
			}
			// Every condition is an equality, so a JSON null is bound as = NULL and matches no
			// row.
			conditions.add(name + " = ?");
			columns.add(column);
			values.add(q.get(key));
		}
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}

	private PreparedStatement prepare(String sql, List<ColumnInfo> columns, List<Object> values) throws SQLException
	{
		// The caller owns and closes the returned statement; columns and values must be of equal
		// length and in placeholder order.
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++)
		{
			Object value = values.get(i);
			// A JSON array goes to an array column as a SQL array, other JSON and strings as text
			// that the server casts to the column's type, numbers and booleans as they are.
			if (value instanceof JSONArray && columns.get(i).sqlType == Types.ARRAY)
				statement.setArray(i + 1, connection.createArrayOf(columns.get(i).getArrayElementTypeName(), ((JSONArray)value).toList().toArray()));
			else if (value instanceof String || value instanceof JSONObject || value instanceof JSONArray)
				statement.setObject(i + 1, value.toString(), Types.OTHER);
			else
				statement.setObject(i + 1, value == JSONObject.NULL ? null : value);
		}
		return statement;
	}
}
