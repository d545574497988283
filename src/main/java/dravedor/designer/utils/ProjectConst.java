/*
 * Holds shared constants for the designer: namespace URIs, a debug flag, small helpers that format
 * boolean-style reply strings, and a lookup of the framework version from the deployed framework
 * jar.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * 定义项目用到的常量
 * */
public class ProjectConst
{
	
	/**
	 * 启用调试
	 * */
	public static final boolean DEBUG = false;
	
	/**
	 * GOT命名空间
	 * */
	public final static String NAMESPACE_GOT = "http://www.dravedor.info/GOT";
	
	/**
	 * 命令命名空间
	 * */
	public final static String NAMESPACE_COMMAND = "http://www.dravedor.info/Command";
	
	public final static String TRUE = "true";
	
	/**
	 * Produces "false" followed by a newline and the message; for example, FALSE("bad") gives
	 * "false\nbad".
	 */
	public final static String FALSE(String msg)
	{
		return "false\n" + msg;
	}
	
	public final static String ERROR(String msg)
	{
		// The 16 extra characters cover the 15 characters of the two tags. A null msg throws
		// NullPointerException here. ERROR("x") yields "<Error>x</Error>".
		StringBuffer sbResult = new StringBuffer(msg.length() + 16);
		sbResult.append("<Error>").append(msg).append("</Error>");
		return sbResult.toString();
	}
	
	/**
	 * 获取GongQiERPFramework的版本号
	 * */
	public static String readFrameworkVersion()
	{
		File fileJar = new File(ObjectContainer.<DravedorEnvironment>getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/lib/DravedorERPFramework.jar");
		
		try(ZipFile zipFile = new ZipFile(fileJar))
		{
			ZipEntry entryVersionTxt = zipFile.getEntry("dravedor/erp/version.txt");
			List<String> listInput = IOUtils.readLines(zipFile.getInputStream(entryVersionTxt), Charsets.UTF_8);
			for(String lineText : listInput)
			{
				// 跳过不含"="的行
				if(lineText.indexOf("=") == -1)
				{
					continue;
				}
				
				// Only lines with exactly one non-empty value count. "version=1.2" returns "1.2",
				// while "version=", "version=a=b" and "version = 1.2" are all skipped.
				String[] kv = lineText.split("=");
				if(kv.length == 2 && kv[0].equals("version"))
				{
					return kv[1];
				}
			}
		}
		catch(Exception e)
		{
			throw new ERPException("获取Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar版本信息错误", e);
		}
		
		// Reached only when no line matched, in which case the version reported by
		// FrameworkVersion is used instead.
		return FrameworkVersion.getInstance().getVersion();
	}

}
