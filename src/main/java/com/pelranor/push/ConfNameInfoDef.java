package com.pelranor.push;

// 配置文件节点项定义
class ConfNameInfoDef {
	
	/**
	 * Trimmed key text left of the first '='; lookups compare it ignoring case.
	 */
	String strName; // 节点名称	
	String strValue; // 节点内容	
}
