/*
 * Groups device, sensor, RS-485 type and channel strings; the constructor sets isRs485 to true
 * exactly when the channel is non-empty.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class NotifyControl_Data implements Serializable
{
	public boolean isRs485 = false ;
	
	public String device = "" ;
	
	public String sensor = "" ;
	
	public String rs485type = "" ; 
	
	public String channel = "" ;
	
	public NotifyControl_Data(String dev , String sensorid , String rs485 , String ch )
	{
		device = dev ;
		sensor = sensorid ;
		rs485type = rs485 ;
		channel = ch ;
		
		// For example, ch "" gives false and ch "2" gives true; a null ch throws
		// NullPointerException here.
		if( ch.equals("") )
			isRs485 = false ;
		else
			isRs485 = true ;
	}

}
