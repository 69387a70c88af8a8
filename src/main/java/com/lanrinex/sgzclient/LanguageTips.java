/*
 * Maps message ids 19 to 23 to fixed Chinese user messages; any other id gives an empty string.
 */
package com.lanrinex.sgzclient;

public class LanguageTips {
	public static String getLanguageTips(int id) {
		switch(id) {
		case 19: return "包中未包含只读磁盘，目标位置也不存在只读磁盘";
		case 20: return "正在安装资源";
		case 21: return "正在解压资源，请稍候…";
		case 22: return "解压只读磁盘失败";
		case 23: return "包中的只读磁盘为空";
		}
		return "";
	}
}
