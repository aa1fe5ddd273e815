/*
 * Holds one KM entry's id, title, date, image address, author name, read flag and tag, all kept as
 * strings that default to empty.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class KMInfo implements Serializable
{
	// <!-- no -->
	public String iid = "";

	// <!-- 標題 -->
	public String stitle = "";

	// <!-- 日期 -->
	public String sdate = "";

	// <!-- 圖片 -->
	public String imageUrl = "";

	// <!-- user name-->
	public String authorName = "";

	// <!-- isread -->
	public String isRead = "";

	// <!-- tag -->
	public String struserTag = "";
}
