/*
 * Small static helpers for strings, dates, JSON text and enum lookup, with no shared state.
 */
package SolroRen.DB;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用工具方法
 */
public class Utility
{
	public static boolean IsNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	public static String Format(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 以UTC时间输出ISO 8601格式的字符串
	 */
	public static String UTCFormat(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat(Config.ISO8601TimeFormat);
		// The zone is set on this formatter only, so the output is UTC whatever the JVM's default
		// zone is.
		format.setTimeZone(Config.UTCTimeZone);
		return format.format(date);
	}

	public static Date Convert(Timestamp timestamp)
	{
		return new Date(timestamp.getTime());
	}

	/**
	 * 转义字符串, 使它可以放在JSON字符串的引号之间(不含引号)
	 */
	public static String JsonQuote(String value)
	{
		String quoted = JSONObject.quote(value);
		// JSONObject.quote adds the surrounding quotes, which are then cut off: a"b becomes a\"b.
		return quoted.substring(1, quoted.length() - 1);
	}

	public static String toJson(List<Object> list)
	{
		return new JSONArray(list).toString();
	}

	/**
	 * 按toString()(忽略大小写)查找枚举值, 找不到时返回null
	 */
	public static <T extends Enum<T>> T enumParser(Class<T> enumType, String value)
	{
		for (T item : enumType.getEnumConstants())
			if (item.toString().equalsIgnoreCase(value))
				return item;
		return null;
	}

	public static String TrimStart(String value, String prefix)
	{
		return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
	}

	public static String removeQuote(String value)
	{
		// Strips only a matching pair of outer quotes; a lone quote character stays, and inner
		// quotes are not unescaped.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}
}
