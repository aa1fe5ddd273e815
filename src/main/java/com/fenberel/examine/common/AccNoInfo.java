/*
 * Pairs an accession number with its check item name; both default to empty strings.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class AccNoInfo implements Serializable
{
	// <!-- 取號單號 -->
	public String accNo = "";

	// <!-- 檢查項目名稱 -->
	public String itemName = "";
}
