/*
 * Checks DBJsonReader against a live postgres database: how it parses row text, how it turns query
 * results into data and page objects, and how it reads a refcursor and output parameters from a
 * procedure call. setUp recreates a composite type djr_addr and a table djr_items with one row.
 * That row covers text with quotes, json, jsonb, arrays, a composite, an array of composites, a
 * uuid, a timestamp and a null. The connection is closed after each test.
 */
package SolroRen.DB.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import SolroRen.DB.DBHelper.Model.ParameterTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.SPParameterInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBJsonReaderTest
{
	private Connection connection;

	@Before
	public void setUp() throws Exception
	{
		connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "postgres");
		try (Statement statement = connection.createStatement())
		{
			// The table is dropped before the type because its columns use the type, and the whole
			// script runs in one execute.
			statement.execute("DROP TABLE IF EXISTS djr_items; DROP TYPE IF EXISTS djr_addr;"
				+ "CREATE TYPE djr_addr AS (city text, zip float8, codes int4[]);"
				+ "CREATE TABLE djr_items (id int, name text, doc json, docb jsonb, nums int4[], tags text[], addr djr_addr, addrs djr_addr[], uid uuid, at timestamp, note text);"
				+ "INSERT INTO djr_items VALUES (1, 'a, \"b\"', '{\"k\":1}', '[1,2]', '{1,2}', '{x,\"y z\"}', ROW('Paris', 75001, '{1,2}'), ARRAY[ROW('Rome', 1, '{3}')::djr_addr, ROW('Oslo', 2, '{4}')::djr_addr],"
				+ " 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', '2024-01-02 03:04:05.678', NULL)");
		}
	}

	@After
	public void tearDown() throws Exception
	{
		connection.close();
	}

	@Test
	public void postgresROW2StringListParsesRowText()
	{
		// Empty fields, including those at both ends, come back as empty strings: five entries for
		// four commas.
		assertEquals(Arrays.asList("", "a", "", "b", ""), DBJsonReader.postgresROW2StringList("(,a,,b,)"));
		// Inside double quotes, a doubled quote stands for one quote and a backslash escapes the
		// next character, and neither a comma nor a closing parenthesis ends the field, so the
		// second field is a"b,c)\d.
		assertEquals(Arrays.asList("1", "a\"b,c)\\d"), DBJsonReader.postgresROW2StringList("(1,\"a\"\"b,c)\\\\d\")"));
		// Text that is not wrapped in parentheses is rejected.
		assertThrows(IllegalArgumentException.class, () -> DBJsonReader.postgresROW2StringList("1,2"));
	}

	@Test
	public void readConvertsStatementResults() throws Exception
	{
		try (Statement statement = connection.createStatement())
		{
			// The three __pg_ columns are moved out of the row into the page object under
			// total_count, limit and offset.
			statement.execute("SELECT *, 5 AS __pg_total_count, 10 AS __pg_limit, 0 AS __pg_offset FROM djr_items");
			JSONObject root = new DBJsonReader(statement, null).Read();
			JSONObject row = root.getJSONArray("data").getJSONArray(0).getJSONObject(0);
			// The NULL note column is absent from the row. The composite addr gets typed fields,
			// while the composites inside the addrs array keep every field as text, so zip is "1"
			// and codes is "{3}".
			JSONObject expected = new JSONObject("{\"id\":1,\"name\":\"a, \\\"b\\\"\",\"doc\":{\"k\":1},\"docb\":[1,2],\"nums\":[1,2],\"tags\":[\"x\",\"y z\"],"
				+ "\"addr\":{\"city\":\"Paris\",\"zip\":75001,\"codes\":[1,2]},\"addrs\":[{\"city\":\"Rome\",\"zip\":\"1\",\"codes\":\"{3}\"},{\"city\":\"Oslo\",\"zip\":\"2\",\"codes\":\"{4}\"}],"
				+ "\"uid\":\"a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11\",\"at\":\"2024/01/02T03:04:05.678Z\"}");
			assertTrue(row.toString(), expected.similar(row));
			assertTrue(new JSONObject("{\"total_count\":5,\"limit\":10,\"offset\":0}").similar(root.getJSONArray("page").getJSONObject(0)));

			statement.execute("SELECT ROW('x', 1e-5, '{}')::djr_addr AS a, ROW('y', NULL, NULL)::djr_addr AS b, ROW('z', 2, '{3,NULL}')::djr_addr AS c,"
				+ " ARRAY[ROW('New York', NULL, '{3,4}')::djr_addr, NULL] AS d, '{10:30,\"null\"}'::text[] AS e");
			row = new DBJsonReader(statement, null).Read().getJSONArray("data").getJSONArray(0).getJSONObject(0);
			// A NULL field of a composite is dropped (b has only city), and a NULL array element
			// becomes null. A NULL field inside an array of composites becomes an empty string,
			// and the quoted "null" in a text array stays a string.
			expected = new JSONObject("{\"a\":{\"city\":\"x\",\"zip\":0.00001,\"codes\":[]},\"b\":{\"city\":\"y\"},\"c\":{\"city\":\"z\",\"zip\":2,\"codes\":[3,null]},"
				+ "\"d\":[{\"city\":\"New York\",\"zip\":\"\",\"codes\":\"{3,4}\"},null],\"e\":[\"10:30\",\"null\"]}");
			assertTrue(row.toString(), expected.similar(row));

			statement.execute("SELECT * FROM djr_items WHERE id = 0");
			// A query that returns no rows reads as null.
			assertNull(new DBJsonReader(statement, null).Read());
		}
	}

	@Test
	public void readFetchesRefcursorAndOutputParameters() throws Exception
	{
		try (Statement statement = connection.createStatement())
		{
			// Created in pg_temp, so the function lasts only for this session.
			statement.execute("CREATE OR REPLACE FUNCTION pg_temp.djr_fn(INOUT items refcursor, OUT total int) AS $$"
				+ " BEGIN OPEN items FOR SELECT id, name FROM djr_items; total := 42; END $$ LANGUAGE plpgsql");
		}
		// A postgres refcursor stays open only inside a transaction, so autocommit is turned off
		// before the call.
		connection.setAutoCommit(false);
		SPInfo spInfo = new SPInfo();
		// Described as DatabaseMetaData.getProcedureColumns gives it: the driver reads the refcursor
		// itself, and Read takes the ResultSet from the output parameters.
		spInfo.parameterList.add(parameter("items", ParameterTypeInfo.procedureColumnInOut, Types.REF_CURSOR, "refcursor"));
		spInfo.parameterList.add(parameter("total", ParameterTypeInfo.procedureColumnOut, Types.INTEGER, "int4"));
		try (CallableStatement statement = connection.prepareCall("{call pg_temp.djr_fn(?, ?)}"))
		{
			// The InOut cursor parameter is given the cursor name items and registered as OTHER.
			statement.setObject(1, "items", Types.OTHER);
			statement.registerOutParameter(1, Types.OTHER);
			statement.registerOutParameter(2, Types.INTEGER);
			statement.execute();
			JSONObject root = new DBJsonReader(statement, spInfo).Read();
			// data holds the rows fetched through the cursor, and params holds the value of total.
			assertTrue(new JSONArray("[[{\"id\":1,\"name\":\"a, \\\"b\\\"\"}]]").similar(root.getJSONArray("data")));
			assertEquals(42, root.getJSONObject("params").getInt("total"));
		}
	}

	private static SPParameterInfo parameter(String name, ParameterTypeInfo type, int sqlType, String sqlTypeName)
	{
		SPParameterInfo parameter = new SPParameterInfo();
		parameter.parameterName = name;
		parameter.parameterType = type;
		parameter.sqlTypes = sqlType;
		parameter.sqlTypeName = sqlTypeName;
		return parameter;
	}
}
