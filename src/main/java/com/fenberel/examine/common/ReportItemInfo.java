/*
 * Identifies one report by serial id, date and hospital, all strings defaulting to empty.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class ReportItemInfo implements Serializable
{

	// <!-- 報告單流水號 -->
	public String rid = "";

	// <!-- 報告單日期 -->
	public String date = "";

	// <!-- 報告單院所-->
	public String hospital = "";

}
