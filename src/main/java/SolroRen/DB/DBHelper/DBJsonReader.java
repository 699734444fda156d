package SolroRen.DB.DBHelper;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.SPParameterInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;
import SolroRen.DB.Utility;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBJsonReader
extends DBReader
{
	public DBJsonReader(Statement statement, SPInfo spMetaInfo)
	{
		super(statement, spMetaInfo);
	}

	/**
	 * 从数据库中读取表或其它DataSet类型的结果集
	 *
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public JSONObject Read() throws Exception
	{
		JSONObject root = new JSONObject();

		// Refcursor outputs are named cursors in this session. Each one is read with FETCH ALL on
		// the statement's own connection.
		if (DBType == DBTypeInfo.PostgreSQL && statement instanceof CallableStatement)// postgres函数有可能使用Refcursor输出数据, 需要特殊处理这些数据
		{
			Connection conn = statement.getConnection();
			for (SPParameterInfo param : spMetaInfo.parameterList)
				if (param.isRefcursor())
				{
					JSONObject table;
					try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(String.format("FETCH ALL IN \"%s\"", param.parameterName)))
					{
						table = read(rs);
					}
					// Result sets with no rows and no paging columns are skipped, so a table's
					// position in "data" need not match its position among the results.
					if (table.length() > 0)
					{
						// append collects one element per table, so "data" is an array of row
						// arrays, for example [[{...},{...}],[{...}]].
						root.append("data", table.get("data"));
						if (table.has("page"))
							root.append("page", table.get("page"));
					}
				}
		}
		else// 非postgres函数或PROCEDURE
		{
			boolean hadResults = true;
			while (hadResults)
			{
				ResultSet rs = statement.getResultSet();
				if (rs != null)// 没有结果集时结束读取
				{
					JSONObject table = read(rs);
					if (table.length() > 0)
					{
						root.append("data", table.get("data"));
						if (table.has("page"))
							root.append("page", table.get("page"));
					}
					// getMoreResults is false both when nothing is left and when the next result
					// is an update count, so reading stops at the first update count.
					hadResults = statement.getMoreResults();
				}
				else
					hadResults = false;
			}
		}

		if (statement instanceof CallableStatement)// 获取结果集中的输出参数
		{
			// Output parameters that are ResultSets are added to "data" like any other table. All
			// other output values go under "params".
			Map<String, Object> outputList = DBHelper.ReadOutputParameterList(spMetaInfo, (CallableStatement)statement, DBType);
			JSONObject outputParameter = new JSONObject();
			for (String key : outputList.keySet())
			{
				Object output = outputList.get(key);
				if (output instanceof ResultSet)
				{
					ResultSet rs = (ResultSet)output;
					JSONObject table = read(rs);
					if (table.length() > 0)
					{
						root.append("data", table.get("data"));
						if (table.has("page"))
							root.append("page", table.get("page"));
					}
				}
				else
					outputParameter.put(key, output);
			}
			if (outputParameter.length() > 0)
				root.put("params", outputParameter);
		}
		// When no data, page or params were read, the result is null rather than an empty object.
		return root.length() > 0 ? root : null;
	}

	/**
	 * 转化POSTGRES的ROW数据到string集合, 注意, sql数字值还是字符串
	 *
	 * @param value
	 * @return
	 */
	public static List<String> postgresROW2StringList(String value)
	{
		// Parses a row literal. For example, (1,,"a""b") gives ["1", "", "a\"b"], and () gives an
		// empty list.
		if (!value.startsWith("(") || !value.endsWith(")"))
			throw new IllegalArgumentException("postgresROW2StringList() ROW must begin with '(' and end with ')': " + value);
		List<String> result = new ArrayList<String>();
		char[] c = value.toCharArray();

		StringBuilder element = new StringBuilder();
		// Parsing starts after '(' and ends at the first ')' that lies outside a quoted value.
		int i = 1;
		while (c[i] != ')')
			if (c[i] == ',')// 空值
			{
				// A comma adds "" only when it sits next to '(', another comma or ')'. Non-empty
				// values are added by the other branches.
				if (c[i - 1] == '(')// 第一个值为空
					result.add("");
				if (c[i + 1] == ',')
					result.add("");
				else if (c[i + 1] == ')')
					result.add("");
				i++;
			}
			else if (c[i] == '\"')// 引号之间的是值, 值中的引号用两个引号表示
			{
				i++;
				// i now points just after the opening quote. The loop exits with i on the ',' or
				// ')' that follows the closing quote.
				for (boolean insideQuote = true; insideQuote;)
				{
					char nextChar = c[i + 1];
					if (c[i] == '\"')// 出现引号
					{
						if (nextChar == ',' || nextChar == ')') // 引号之后是','或')'说明这是最后的引号
						{
							result.add(element.toString());
							element = new StringBuilder();
							insideQuote = false;
						}
						else if (nextChar == '\"')// 两个引号表示引号本身
							element.append(c[++i]);
						else
							throw new IllegalArgumentException("postgresROW2StringList() char after \" is not valid");
					}
					else if (c[i] == '\\')// 转义\号, 只允许\\和\", 其它字符跟在\后会抛出异常
					{
						if (nextChar == '\\' || nextChar == '\"')
							element.append(c[++i]);
						else
							throw new IllegalArgumentException("postgresROW2StringList() char after \\ is not valid");
					}
					else
						element.append(c[i]);
					i++;
				}
			}
			else // 普通值
			{
				for (; c[i] != ',' && c[i] != ')'; i++)
					element.append(c[i]);
				result.add(element.toString());
				element = new StringBuilder();
			}
		return result;
	}

	/**
	 * 读取数据集
	 *
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private JSONObject read(ResultSet rs) throws Exception
	{
		ResultSetMetaData metaData = rs.getMetaData();
		TableInfo resultMetaInfo = DBHelper.findResultsColumnInfo(metaData);

		JSONArray dataArray = new JSONArray();
		JSONObject pagerObj = new JSONObject();
		// Null cells are left out of the row. The three paging columns go into "page" rather than
		// the row, and if several rows carry them, the last row's value wins.
		while (rs.next())
		{
			JSONObject item = new JSONObject();
			for (int i = 1; i <= resultMetaInfo.columnList.size(); i++)
			{
				Object itemValue = rs.getObject(i);
				if (itemValue != null)
				{
					ColumnInfo column = resultMetaInfo.columnList.get(i - 1);
					if (column.columnName.equalsIgnoreCase(Config.keyPageLimit))// 如果返回的数据是分页条数, 这里抽取出来
						pagerObj.put("limit", itemValue);
					else if (column.columnName.equalsIgnoreCase(Config.keyTotalCount))// 如果返回的数据是总数, 这里抽取出来
						pagerObj.put("total_count", itemValue);
					else if (column.columnName.equalsIgnoreCase(Config.keyPageOffset))// 如果返回的数据是偏移量, 这里抽取出来
						pagerObj.put("offset", itemValue);
					else
					{
						Object jsonValue = buildJSONValue(itemValue, column, statement.getConnection());
						item.put(column.columnName, jsonValue);
					}
				}
			}
			dataArray.put(item);
		}

		JSONObject output = new JSONObject();
		// Each key is set only when it has content, so a result with neither gives an empty object
		// that callers skip.
		if (dataArray.length() > 0)
			output.put("data", dataArray);
		if (pagerObj.length() > 0)
			output.put("page", pagerObj);

		return output;
	}

	/**
	 * 将从数据库中的值转化为可以转化成可成JSON的String的类型的对象
	 * @param itemValue
	 * @param column
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	private static Object buildJSONValue(Object itemValue, ColumnInfo column, Connection connection) throws Exception
	{
		if (column.isSqlJsonType())// json是直接生成JSON
		{
			// Text in the form [...] becomes a JSONArray. Anything else must parse as a JSON
			// object.
			String jsonString = itemValue.toString().trim();
			if (jsonString.startsWith("[") && jsonString.endsWith("]"))
				return new JSONArray(jsonString);
			else
				return new JSONObject(jsonString);
		}
		else if (column.sqlType == Types.ARRAY)// Array类型使用单独方法解析
		{
			//
			// 数字, 字符型ARRAY可以直接输出成字符串, 只有特殊类型需要解析ARRAY数据
			// BIG_INT == -5 DECIMAL == 3 DOUBLE == 8 FLOAT == 6 NUMERIC == 2
			// INTEGER == 4 REAL == 7 SMALLINT == 5
			//
			// CHAR == 1 CLOB == 2005 LONGNVARCHAR == -16 LONGVARCHAR == -1
			// NCHAR == -15 NCLOB == 2011 NVARCHAR == -9 VARCHAR == 12
			//
			// ARRAY == 2003 BINARY == -2 BIT == -7 VARBINARY == -3 BOOLEAN ==
			// 16 BLOB == 2004 DATALINK == 70 DISTINCT ==
			// 2001 JAVA_OBJECT == 2000
			// NULL == 0 OTHER == 1111 REF == 2006 ROWID == -8 STRUCT == 2002
			// SQLXML == 2009
			//
			Array sqlArray = (Array)itemValue;
			// Each element's text is read as an unquoted JSON value, so {1,x,NULL} becomes [1,"x",null],
			// and text that spells null stays text.
			JSONArray arrayJson = new JSONArray();
			try (ResultSet elements = sqlArray.getResultSet())
			{
				while (elements.next())
				{
					String element = elements.getString(2);
					arrayJson.put(element == null ? JSONObject.NULL : element.equalsIgnoreCase("null") ? element : JSONObject.stringToValue(element));
				}
			}
			if (sqlArray.getBaseType() == Types.STRUCT)// STRUCT ARRAY
			{
				JSONArray structJson = new JSONArray();
				// The leading "_" is removed because PostgreSQL names an array type after its
				// element type with that prefix.
				TableInfo typeInfo = DBHelper.findTypeInfo(connection, Utility.TrimStart(column.sqlTypeName, "_"));
				for (int j = 0; j < arrayJson.length(); j++)
				{
					if (arrayJson.isNull(j))// NULL element
					{
						structJson.put(JSONObject.NULL);
						continue;
					}
					String structString = arrayJson.getString(j);
					// Each element is parsed as a row literal. Fields are matched to the type's
					// columns by position and kept as strings.
					List<String> list = postgresROW2StringList(structString);
					JSONObject struct = new JSONObject();
					for (int x = 0; x < typeInfo.columnList.size(); x++)
						struct.put(typeInfo.columnList.get(x).columnName, list.get(x));
					structJson.put(struct);
				}
				return structJson;
			}
			else
				return arrayJson;
		}
		else if (column.sqlType == Types.STRUCT)// 获取自定义类型 STRUCT
		{
			return sqlStructToJSON(itemValue.toString(), DBHelper.findTypeInfo(connection, column.sqlTypeName));
		}
		else if (column.sqlType == Types.OTHER && column.sqlTypeName.equalsIgnoreCase("uuid")) // 处理UUID类型转化
		{
			return itemValue.toString();
		}
		else if (column.isSqlTimeStampType() && itemValue instanceof Timestamp)// 时间类型
		{
			// Timestamps are converted to UTC text.
			return Utility.UTCFormat(Utility.Convert((Timestamp)itemValue)); // 转化为UTC时间
		}
		else
			return itemValue;
	}

	/**
	 * 将sql struct的值<String>转成json对象中, 并考虑到它原来的数据类型
	 *
	 * @param value
	 * @param structInfo
	 * @throws Exception
	 */
	public static JSONObject sqlStructToJSON(String value, TableInfo structInfo) throws Exception
	{
		JSONObject output = new JSONObject();
		List<String> valueList = postgresROW2StringList(value); // 解析结果

		for (int i = 0; i < valueList.size(); i++)
		{
			// Values are matched to columns by position, so the row must not have more values than
			// structInfo has columns.
			ColumnInfo column = structInfo.columnList.get(i);
			String key = Utility.removeQuote(column.columnName); // 去除引号
			String itemValue = Utility.removeQuote(valueList.get(i)); // 去除引号
			// 数字类型. A NULL field comes as "", and put() with null leaves the key out.
			if (column.isNumberType())
				output.put(key, itemValue.isEmpty() ? null : new BigDecimal(itemValue));

			// 数组类型
			else if (column.sqlType == Types.ARRAY)
			{
				// A NULL array ("") leaves the key out. The braces are stripped and the text is split
				// on commas, so {} gives an empty array. Elements are parsed as numbers only when the
				// array's element type is numeric, and a NULL element becomes null.
				if (itemValue.isEmpty())
					continue;
				itemValue = itemValue.substring(1, itemValue.length() - 1);
				JSONArray array = new JSONArray();
				String[] list = itemValue.isEmpty() ? new String[0] : itemValue.split(",");
				for (String item : list)
					if (DBHelper.numberTypes.contains(column.getArrayElementType()))
						array.put(item.equals("NULL") ? JSONObject.NULL : new BigDecimal(item)); // 数字
					else
						array.put(item);// 其它类型

				output.put(key, array);
			}
			else
				output.put(key, itemValue); // 其它类型
		}
		return output;
	}
}
