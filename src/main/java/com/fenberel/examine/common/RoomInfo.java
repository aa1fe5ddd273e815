/*
 * Holds one exam room's state as strings: UID, number, name, waiting count, status, the examinee's
 * place in line, item name and an accession-number flag. Counts and orders are kept as text, and
 * every field defaults to empty.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class RoomInfo implements Serializable
{
	// <!-- json撈取出來的 取號單獨有的examRoomUID-->
	public String examRoomUID = "";
	
	// <!-- 診間編號/症檢查室編號/過程 -->
	public String examRoomNo = "";
	
	// <!-- 診間名稱/症檢查室名稱/過程名稱 -->
	public String examRoomName = "";
	
	// <!-- 候診人數/候檢人數 -->
	public String examRoomWaitNumber = "";
	
	// <!-- 診間狀態值/症檢查室狀態值/過程狀態值 -->
	public String examRoomStatus = "";
	
	// <!-- 您的候檢次序 -->
	public String examineeWaitOrder = "";
	
	// <!-- 檢查項目名稱 -->
	public String examItemName = "";
	
	// <!-- 是否有收到該診間的取號單號 -->
	public String hasAccessionNo = "";
}
