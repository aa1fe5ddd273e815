/*
 * Holds one report result row: category, item, measured value, reference range, abnormal flag and
 * image address strings, plus two display booleans and an image list.
 */
package com.fenberel.examine.common;

import java.io.Serializable;
import java.util.Vector;

public class ReportInfo implements Serializable
{	
	// <!-- 圖片判斷 -->
	public boolean bIsCat01_Show = false;

	// <!-- 圖片判斷 -->
	public boolean bIsCat02_Show = false;
	
	//<!-- 項目大類 -->
	public String checkCategory="";
	
	//<!-- 項目大類 -->
	public String itemCategory="";

	// <!-- 項目編號-->
	public String itemNo = "";

	// <!-- 項目名稱 -->
	public String itemName = "";

	// <!-- 檢查值 -->
	public String value = "";

	// <!-- 範圍值 -->
	public String ref = "";

	// <!-- 異常旗標值-->
	public String err = "";

	// <!-- 圖片路徑 -->
	public String imgUrl = "";
	
	/**
	 * Starts empty and can hold any number of image path strings, kept apart from the single
	 * imgUrl.
	 */
	public Vector<String> Img_Vec = new Vector();
}
