/*
 * Describes one check project: four string fields default to empty, and two vectors start empty to
 * hold its check items and their names.
 */
package com.fenberel.examine.common;

import java.io.Serializable;
import java.util.Vector;

public class CheckProjectInfo implements Serializable
{

	// <!-- 專案編號 -->
	public String ProjNO = "";

	// <!-- 專案名稱 -->
	public String ProjName = "";

	// <!-- 專案型式 -->
	public String Type = "";

	// <!-- 專案價格 -->
	public String price = "";
	
	public Vector<CheckItemInfo>	 Itm_Vec = new Vector() ;
	
	public Vector<String>	 ItmName_Vec = new Vector() ;
}
