/*
 * Holds a check item's number and name, each defaulting to an empty string.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class CheckItemInfo implements Serializable
{

	// <!-- 檢查項目編號 -->
	public String itemNO = "";

	// <!-- 檢查項目名稱 -->
	public String itemName = "";
}
