/*
 * Base reader that holds an executed statement, its stored-procedure metadata and the database
 * type read from its connection, for subclasses that turn results into output.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.Debugger;
import SolroRen.DB.Utility;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 从数据库中读取输出参数或数据表的类
 */
public class DBReader
{
	/**
	 * 执行过的存储过程处理器
	 */
	protected SPInfo spMetaInfo = null;

	/**
	 * 语句(可能是存储过程)
	 */
	protected Statement statement = null;

	/**
	 * 数据库类型
	 */
	protected DBTypeInfo DBType = null;

	/**
	 * 从数据库中读取表或其它DataSet类型的结果集
	 * @param statement 执行过的sql语句
	 * @param spMetaInfo statement相关的存储过程信息, 如果是普通sql语句, 这个值应该为null
	 */
	public DBReader(Statement statement, SPInfo spMetaInfo)
	{
		this.spMetaInfo = spMetaInfo;
		this.statement = statement;

		try
		{
			// Turns the driver's product name into a DBTypeInfo constant.
			DBType = Utility.enumParser(DBTypeInfo.class, this.statement.getConnection().getMetaData().getDatabaseProductName());
		}
		catch (SQLException e)
		{
			// If this fails, DBType stays null and the reader is still built.
			Debugger.fatal("can't get DB type", e);
		}
	}
}
