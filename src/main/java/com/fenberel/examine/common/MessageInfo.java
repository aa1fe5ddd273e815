package com.fenberel.examine.common;

import java.io.Serializable;

/**
 * icreator is text, so test it with equals("0") to pick out service-center messages.
 */
public class MessageInfo implements Serializable
{
//	<iid> 訊息識別碼，唯一值
//
//	icreator:發送訊息人，如果是 0 為發送服務中心，否則為病患自己
//
//	smessage:訊息內容
//
//	tcreate:  該訊息生成時間
	
	//<iid>
	public String iid = "";
	
	//<icreator>
	public String icreator = "";
	
	//<smessage>
	public String smessage = "";
	
	//<tcreate>
	public String tcreate = "";
}
