/*
 * Reads INI-style configuration files, with [section] headers, key=value lines and # comment
 * lines, from either a filesystem path or the Android assets. Each file is parsed once into a
 * ConfFileInfoDef tree and cached in a static list. Every getter goes through GetConfFileInfo,
 * which returns the cached tree or reads and caches the source. GetValueStrFromConfFileInfo then
 * returns the first entry whose key matches. The int and float getters only parse that string. The
 * cache is keyed by path alone, ignoring case and ignoring whether the path came from disk or
 * assets, and it changes only through ClearConfInfo or ClearAllConfInfo.
 */
package com.pelranor.push;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PokerConf {
	/**
	 * Entries are appended only by GetConfFileInfo after a cache miss, and removed only by
	 * ClearConfInfo, so edits to a file stay invisible until its entry is cleared.
	 */
	public static List<ConfFileInfoDef> m_vcConfFileInfoDef = new ArrayList<ConfFileInfoDef>(); // 存放各配置文件
	
	////////////////////////////////////////////////////////////////////////////
	// 取整型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称，名称中不区分大小写
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static int GetValueInt(String strKey, String strFile)
	{
		// With the "0" default, a missing file or missing key reaches parseInt as "0" and yields
		// 0.
		return GetValueInt(strKey, strFile, null, "0");	
	}	
	public static int GetValueInt(String strKey, String strFile, String strSection)
	{
		return GetValueInt(strKey, strFile, strSection, "0");	
	}
	public static int GetValueInt(String strKey, String strFile, String strSection, String strDefault)
	{
		String strValue = GetValueStr(strKey, strFile, strSection, strDefault);
		// A line written as "key=" stores an empty value, and a caller may also pass "" as the
		// default; both cases return 0 here instead of reaching parseInt.
		if (strValue.length() == 0) {
			return 0; // 取不到，返回0
		}
		// Integer.parseInt throws NumberFormatException for values such as "1.5" or "abc", and
		// nothing here catches it.
		return Integer.parseInt(strValue);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 取整型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static int AssetsGetValueInt(Context context, String strKey, String strFile)
	{
		// The asset variant shares the cache with the file variant, so the same path read first
		// from disk is served from that entry.
		return AssetsGetValueInt(context, strKey, strFile, null, "0");	
	}
	
	public static int AssetsGetValueInt(Context context, String strKey, String strFile, String strSection)
	{
		return AssetsGetValueInt(context, strKey, strFile, strSection, "0");	
	}
	
	public static int AssetsGetValueInt(Context context, String strKey, String strFile, String strSection, String strDefault)
	{
		String strValue = AssetsGetValueStr(context, strKey, strFile, strSection, strDefault);
		if(strValue.length()==0){
			return 0;
		}
		return Integer.parseInt(strValue);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 取浮点型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称，名称中不区分大小写
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static float GetValueFloat(String strKey, String strFile)
	{
		return GetValueFloat(strKey, strFile, null, "0");	
	}
	
	public static float GetValueFloat(String strKey, String strFile, String strSection)
	{
		return GetValueFloat(strKey, strFile, strSection, "0");	
	}
	
	public static float GetValueFloat(String strKey, String strFile, String strSection, String strDefault)
	{
		String strValue = GetValueStr(strKey, strFile, strSection, strDefault);
		// As with the int getter, an empty value or an empty default maps to 0.
		if (strValue.length() == 0) {
			return 0; // 取不到，返回0
		}
		
		// Float.parseFloat accepts "3" as well as "1.5"; non-numeric text throws
		// NumberFormatException.
		return Float.parseFloat(strValue);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 取浮点型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static float AssetsGetValueFloat(Context context, String strKey, String strFile)
	{
		return AssetsGetValueFloat(context, strKey, strFile, null, "0");	
	}
	
	public static float AssetsGetValueFloat(Context context, String strKey, String strFile, String strSection)
	{
		return AssetsGetValueFloat(context, strKey, strFile, strSection, "0");	
	}
	
	public static float AssetsGetValueFloat(Context context, String strKey, String strFile, String strSection, String strDefault)
	{
		String strValue = AssetsGetValueStr(context, strKey, strFile, strSection, strDefault);
		if(strValue.length()==0){
			return 0;
		}

		return Float.parseFloat(strValue);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 取字符串型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称，名称中不区分大小写
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static String GetValueStr(String strKey, String strFile)
	{
		return GetValueStr(strKey, strFile, null, "");	
	}

	public static String GetValueStr(String strKey, String strFile, String strSection)
	{
		return GetValueStr(strKey, strFile, strSection, "");	
	}

	public static String GetValueStr(String strKey, String strFile, String strSection, String strDefault)
	{
		// A null context makes GetConfFileInfo read strFile from the filesystem instead of the
		// assets.
		ConfFileInfoDef stConfFileInfoDef = GetConfFileInfo(strFile,null);
		if (stConfFileInfoDef == null) {
			// Reached when the file is missing, unreadable, or has a key line before the first
			// section; none of these is cached.
			return strDefault;
		}

		return GetValueStrFromConfFileInfo(stConfFileInfoDef, strKey, strSection, strDefault);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 取字符串型配置项,
	// strKey     配置项名称
	// strFile    配置文件路径及名称
	// strSection [SectionName]， 当为空时将不关心是哪一个部分，注意当配置文件中有相同key名时，将用第一个key的value值
	////////////////////////////////////////////////////////////////////////////
	public static String AssetsGetValueStr(Context context, String strKey, String strFile)
	{
		return AssetsGetValueStr(context, strKey, strFile, null, "");	
	}
	
	public static String AssetsGetValueStr(Context context, String strKey, String strFile, String strSection)
	{
		return AssetsGetValueStr(context, strKey, strFile, strSection, "");	
	}

	public static String AssetsGetValueStr(Context context, String strKey, String strFile, String strSection, String strDefault)
	{
		// A non-null context selects the asset source, unless an entry for the same path is
		// already cached.
		ConfFileInfoDef stConfFileInfoDef = GetConfFileInfo(strFile,context);
		if (stConfFileInfoDef == null) {
			return strDefault;
		}
		
		return GetValueStrFromConfFileInfo(stConfFileInfoDef, strKey, strSection, strDefault);
	}
	
	public static String GetValueStrFromConfFileInfo(ConfFileInfoDef stConfFileInfoDef, String strKey, String strSection, String strDefault)
	{
		int s_idx;
		int n_idx;
		
		// 检索节点
		for (s_idx = 0; s_idx < stConfFileInfoDef.vcConfSecInfoDef.size(); s_idx++) {
			// A null or empty section searches every section in file order. For example, with [a]
			// x=1 and [b] x=2, a null section gives "1" and "B" gives "2".
			if ((strSection != null) && (strSection.length() > 0)) {
				// Section names compare ignoring case, and every section with a matching name is
				// searched, not just the first.
				if (!stConfFileInfoDef.vcConfSecInfoDef.get(s_idx).strSection.equalsIgnoreCase(strSection)) {
					continue;
				}
			}
			
			ConfSecInfoDef stConfSecInfoDef = stConfFileInfoDef.vcConfSecInfoDef.get(s_idx);
			
			for (n_idx = 0; n_idx < stConfSecInfoDef.vcConfNameInfo.size(); n_idx++) {
				// The first match wins, so a repeated key later in the same section or in a later
				// section is never returned. A null strKey matches nothing and falls through to
				// the default.
				if (stConfSecInfoDef.vcConfNameInfo.get(n_idx).strName.equalsIgnoreCase(strKey)) {
					return stConfSecInfoDef.vcConfNameInfo.get(n_idx).strValue;
				}
			}
		}
		
		// Returned when no section matches or no searched section holds the key; the default may
		// be null.
		return strDefault;
	}
	
	// 根据strFile, 查找对应配置列表项中项是否存在，如存在，返回，如果不存在，读文件， 将相应项加入到配置列表项中
	public static ConfFileInfoDef GetConfFileInfo(String strFile,Context context)
	{
		// Returns the cached tree for strFile, or parses the source, caches it and returns it; it
		// returns null on any failure.
		ConfFileInfoDef stConfFileInfoDef = null;
		
		// 检索配置列表，如果列表中已经存在，直接返回相应列表项结构
		for (int idx = 0; idx < m_vcConfFileInfoDef.size(); idx++) {
			// On a cache hit the context is not consulted, so whichever source was read first for
			// this path wins.
			if (m_vcConfFileInfoDef.get(idx).strFile.equalsIgnoreCase(strFile)) {
				stConfFileInfoDef = m_vcConfFileInfoDef.get(idx);
				break;
			}
		}
		
		if (stConfFileInfoDef != null) {
			return stConfFileInfoDef;
		}
		
		// 如配置列表中没有相应的项，需要加入一个新的项，此处从配置文件中检索每个节点
		BufferedReader bd = null;
		InputStreamReader inr = null;
		InputStream inputStream = null;
		try {
			// Assets are opened by a path relative to the assets root. A missing asset makes
			// AssetManager.open throw an IOException, which the catch below turns into null.
			if(context!=null){  //从assets找
				inputStream = context.getAssets().open(strFile);
				if(inputStream==null){
					System.out.println("PokerConf context readconf from assets return null----"+strFile);
					return null;
				}else{
					// InputStreamReader and FileReader both decode with the platform default
					// charset.
					inr = new InputStreamReader(inputStream);
					bd = new BufferedReader(inr);
					System.out.println("PokerConf context readconf from assets  "+strFile);
				}
			}else{   //从文件找
				File file = new File(strFile);  
				if(!file.exists()){
					System.out.println("PokerConf  readconf context==null file no found  "+strFile);
					// A missing file is not cached, so each later call checks the disk again.
					return null;
				}else{
					bd = new BufferedReader(new FileReader(file));
				}
			}
			String strLine;
			// The tree is filled completely before it is added to the cache, so an early return
			// leaves no partial entry.
			stConfFileInfoDef = new ConfFileInfoDef();
			stConfFileInfoDef.strFile = strFile;
			stConfFileInfoDef.vcConfSecInfoDef = new ArrayList<ConfSecInfoDef>();
			// tag is 0 only for the first line read, and the BOM check runs only then, even if
			// that line is empty.
			int tag=0;
			while ((strLine = bd.readLine()) != null) {
				strLine = strLine.trim();
				// 首行去除BOM
				if (tag==0 && strLine.length() > 0){
					if((strLine.substring(0, 1).trim().charAt(0)) =='\ufeff'){
						strLine = strLine.substring(1);  
					}
				}
				tag=1;
				
				int i_idx = 0;
				String strSec_Of_stConfFileInfoDef;
				if (strLine.length() == 0) { // 空行
					continue;
				} else if (strLine.indexOf("#") == 0) { // 说明注释
					continue;
				} else if ((strLine.indexOf("[") == 0) && (strLine.indexOf("]") > 0)) { // 节名称
					// The name is the untrimmed text between the first "[" and the first "]", and
					// anything after "]" is dropped: "[ net ] x" gives " net ".
					strSec_Of_stConfFileInfoDef = strLine.substring(strLine.indexOf("[") + 1, strLine.indexOf("]"));
					
					// 在新的节点信息结构中记录节点
					ConfSecInfoDef stConfSecInfoDef = new ConfSecInfoDef();
					stConfSecInfoDef.strSection = strSec_Of_stConfFileInfoDef;
					stConfSecInfoDef.vcConfNameInfo = new ArrayList<ConfNameInfoDef>();
					
					// 将新建的节点信息添加至配置文件信息中
					stConfFileInfoDef.vcConfSecInfoDef.add(stConfSecInfoDef);
				} else { // 相应的配置
					// A key line before any section header rejects the whole file, so the method
					// returns null and caches nothing.
					if (stConfFileInfoDef.vcConfSecInfoDef.size() == 0) { // 如配置编写中，首先就是节点内容，则是不正确的配置文件，
						// 直接返回NULL
						System.out.println("no find section return null-"+strLine);
						bd.close();
						return null;
					}
					
					ConfNameInfoDef stConfNameInfoDef = new ConfNameInfoDef();
					
					// 分离出项名称和项值
					i_idx = strLine.indexOf("=");
					if (i_idx < 0) { // 没有"="的行(如";"注释)不是配置项, 跳过
						continue;
					}
					stConfNameInfoDef.strName = strLine.substring(0, i_idx).trim();
					stConfNameInfoDef.strValue = strLine.substring(i_idx + 1).trim();
					
					// 将新的项结构，添加至已经存在的最后一个节点中
					stConfFileInfoDef.vcConfSecInfoDef.get(stConfFileInfoDef.vcConfSecInfoDef
							.size() - 1).vcConfNameInfo.add(stConfNameInfoDef);
				}
			}
			
			m_vcConfFileInfoDef.add(stConfFileInfoDef);
			bd.close();
		} catch (IOException e) {
			System.out.println("PokerConf  readconf IOException "+e.getMessage());
            e.printStackTrace();
            return null;
		} finally{
			// Closing the BufferedReader also closes the readers and stream it wraps; the later
			// close calls on those have no further effect.
			try {
				if(bd!=null)
					bd.close();
			} catch (IOException e) {
	        }
			
			try {
				if(inr!=null)
					inr.close();
	        } catch (IOException e) {
	        }
			
			try {
				if(inputStream!=null)
					inputStream.close();
	        } catch (IOException e) {
	        }
		}
		
		return stConfFileInfoDef;
	}
	
	// 清除所有配置文件缓冲信息, 注意，如果在修改过一个或多个文件后，会保存在内存中，如不并不再调用获取其中设定值了，
	// 需要清楚缓冲，否则，下一次读取同一配置文件时，将不是最新数据
	public static void ClearAllConfInfo()
	{
		ClearConfInfo(null);	
	}
	
	// 清除指定配置文件缓冲信息, 注意，如果在修改过一个或多个文件后，会保存在内存中，如不并不再调用获取其中设定值了，
	// 需要清楚缓冲，否则，下一次读取同一配置文件时，将不是最新数据
	public static void ClearConfInfo(String strFile)
	{
		// 检索配置列表，如果列表中存在，直接移除，当面如未找到，不需要任何动作
		if (strFile == null) {
			// Passing null empties the whole cache, so every later lookup re-reads its source.
			m_vcConfFileInfoDef.clear();
			return;
		}
		
		for (int idx = 0; idx < m_vcConfFileInfoDef.size(); idx++) {
			// This uses the same case-insensitive match as the lookup, so the removed entry is the
			// one lookups would hit. An unknown path changes nothing.
			if (m_vcConfFileInfoDef.get(idx).strFile.equalsIgnoreCase(strFile)) {
				m_vcConfFileInfoDef.remove(idx);
				break;
			}
		}
	}
	
	// 取出配置文件中所有节点
	public static List<ConfSecInfoDef> GetAllSectionInfo(String strFile)
	{
		ConfFileInfoDef stConfFileInfoDef = GetConfFileInfo(strFile,null);
		if (stConfFileInfoDef == null) {
			return null;
		}
		
		// This returns the cached list itself, so any change the caller makes to it changes what
		// later lookups see.
		return stConfFileInfoDef.vcConfSecInfoDef;
	}
	
	// 取出配置文件中所有节点
	public static List<ConfSecInfoDef> AssetsGetAllSectionInfo(Context context, String strFile)
	{
		// A null result means the asset could not be opened or parsed, as in GetConfFileInfo.
		ConfFileInfoDef stConfFileInfoDef = GetConfFileInfo(strFile,context);
		if (stConfFileInfoDef == null) {
			return null;
		}
		
		return stConfFileInfoDef.vcConfSecInfoDef;
	}
}
