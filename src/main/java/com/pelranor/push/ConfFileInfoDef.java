/*
 * Holds one parsed configuration file: its path and ordered sections.
 */
package com.pelranor.push;

import java.util.List;

// 配置文件结构定义
class ConfFileInfoDef {
	
	String strFile; // 配置文件完整路径名
	List<ConfSecInfoDef> vcConfSecInfoDef; // 存放配置文件各部分数据	
}
