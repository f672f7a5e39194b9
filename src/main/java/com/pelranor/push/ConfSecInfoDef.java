/*
 * Holds one bracketed section's name and its ordered key-value entries.
 */
package com.pelranor.push;

import java.util.List;

// 配置文件节信息定义
class ConfSecInfoDef {
	
	String strSection; // 节名称
	List<ConfNameInfoDef> vcConfNameInfo; // 存放配置文件各节点	
}
