/*
 * Logging helpers around one SLF4J logger whose name carries Config.Version. fatal reports at
 * error level tagged with the FATAL marker, getDetail renders a stack trace as text, and println
 * writes a timestamped line straight to standard output, bypassing the logger.
 */
package SolroRen.DB;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * 调试器
 */
public class Debugger
{
	/**
	 * 日志记录器
	 */
	public final static Logger LogFactory = LoggerFactory.getLogger("SolroRen DB API" + Config.Version);

	/**
	 * 错误标记
	 */
	public final static Marker fatalMarker = MarkerFactory.getMarker("FATAL");

	/**
	 * 输出错误
	 *
	 * @param msg
	 * @param ex
	 */
	public synchronized static void fatal(String msg, Throwable ex)
	{
		// The marker lets logging configuration filter or route these entries apart from ordinary
		// errors.
		LogFactory.error(fatalMarker, msg, ex);
	}

	/**
	 * 输出错误
	 *
	 * @param msg
	 */
	public synchronized static void fatal(String msg)
	{
		LogFactory.error(fatalMarker, msg);
	}

	/**
	 * 获取异常的堆栈信息
	 *
	 * @param ex
	 * @return
	 */
	public synchronized static String getDetail(Exception ex)
	{
		StringWriter errors = new StringWriter();
		// printStackTrace includes causes, so the text covers the whole chain.
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * 输出 信息到console
	 *
	 * @param type
	 * @param msg
	 */
	public static void println(String type, String msg)
	{
		System.out.println(String.format("[%s] [%s] [SolroRen DB API %s]: %s", Utility.Format(new Date(), "yyyy-MM-dd HH:mm:ss,SSS"), type, Config.Version, msg));
	}
}
