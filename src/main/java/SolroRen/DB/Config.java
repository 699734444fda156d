/*
 * Holds shared constants such as time formats, the UTC zone, platform separators and paging column
 * keys, and resolves the application configuration file path. That path is kept in one static
 * field: getConfigFilePath fills it lazily from JNDI or a classpath default, and setConfigFilePath
 * overwrites it for all later reads.
 */
package SolroRen.DB;

import java.util.TimeZone;

import javax.naming.InitialContext;

/**
 * SolroRen 应用参数表
 */
public class Config
{
	/**
	 * 默认时间格式
	 */
	public static final String DefaultTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSZZZ";

	/**
	 * ISO 8601时间格式
	 */
	public static final String ISO8601TimeFormat = "yyyy/MM/dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * 世界标准时区
	 */
	public static final TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");

	/**
	 * 程序 换行符 ([\n,\r\n]等)
	 */
	public static final String NewLine = System.getProperty("line.separator");

	/**
	 * 默认编码(UTF-8)
	 */
	public static final String DefaultEncoding = "UTF-8";

	/**
	 * 空字符串
	 */
	public static final String Empty = "";

	/**
	 * 程序版本
	 */
	public static final String Version = "2.2.1";

	/**
	 * classpath说明头
	 */
	public static final String ClassPath = "classpath:";

	/**
	 * 存放sql语句查询结果列表总数的字段
	 */
	public static final String keyTotalCount = "__pg_total_count";

	/**
	 * 存放sql语句查询条数和偏移量
	 */
	public static final String keyPageLimit = "__pg_limit", keyPageOffset = "__pg_offset";

	/**
	 * 操作系统路径字符 Windows:"\", Linux:"/"
	 */
	public static final String FileSeparator = System.getProperty("file.separator");

	/**
	 * 多线程处理的最大并行线程容量
	 */
	public static final int MaxParallelThread = 10;

	/**
	 * 应用程序配置文件
	 */
	private static String applicationConfigurationFilePath;

	/**
	 * 获取应用程序配置文件的位置
	 *
	 * @return
	 */
	private static String readConfigFilePath()
	{
		// Any failure, including a missing JNDI context or entry, falls through to the default
		// below, so this method does not throw.
		try
		{
			InitialContext cxt = new InitialContext();
			return cxt.lookup("java:/comp/env/SolroRen/config_filePath").toString();
		}
		catch (Exception e)
		{
			Debugger.LogFactory.warn("No InitialContext(java:/comp/env/SolroRen/config_filePath) , using default file name lf.xml.");
			return ClassPath + "lf.xml";
		}
	}

	/**
	 * 手动设置应用配置文件位置
	 *
	 * @param configPath
	 */
	public void setConfigFilePath(String configPath)
	{
		// Although this is an instance method, it writes the static field, so the new path applies
		// to every caller.
		applicationConfigurationFilePath = configPath;
	}

	/**
	 * 获取应用程序配置文件的位置
	 *
	 * @return
	 */
	public static String getConfigFilePath()
	{
		// The path is resolved only while the field is null or empty, and the result is stored so
		// the lookup is not repeated.
		if (Utility.IsNullOrEmpty(applicationConfigurationFilePath))
			applicationConfigurationFilePath = readConfigFilePath();
		return applicationConfigurationFilePath;
	}
}
