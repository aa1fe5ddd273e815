package com.fenberel.examine.common;

import java.io.Serializable;

/**
 * scontent may hold HTML, so show it in an HTML-capable view.
 */
public class NewsInfo implements Serializable
{

//	<iid> 最新訊息唯一識別碼
//
//	stitle:最新訊息標題
//
//	sdate: 最新消息時間
//
//	scontent:最新消息內容，可為 html 語句
	
	//<iid>
	public String iid = "";
	
	//<stitle>
	public String stitle = "";
	
	//<sdate>
	public String sdate = "";
	
	//<scontent>
	public String scontent = "";
}
