/*
 * Holds one position report for a vehicle terminal as plain strings: terminal id, licence plate,
 * longitude, latitude, speed, direction and time. Values are filled through setters, read back
 * through getters or written to the verbose log by print, and stored exactly as given with no
 * parsing or checks.
 */
package com.cms.client;

import android.util.Log;

public class GpsData {
	public String TerinalID = null;
	public String CarLicense;
	public String GpsLnt;
	public String GpsLat;
	public String Speed;
	public String Direction;
	public String GpsTime;
	
	
	/**
	 * Writes the same field as setTerinalID, so either setter replaces the value set by the other.
	 */
	public void setId(String id)
	{
		TerinalID = id;
	}
	
	public void setCarLicense(String s)
	{
		CarLicense = s;
	}
	
	public void setGpsLnt(String s)
	{
		GpsLnt = s;
	}
	public void setGpsLat(String s)
	{
		GpsLat = s;
	}
	
	public void setSpeed(String s)
	{
		Speed = s;
	}
	
	public void setGpsTime(String s)
	{
		GpsTime = s;
	}
	
	public String getId()
	{
		return TerinalID;
	}
	
	public String getCarLicense()
	{
		return CarLicense;
	}
	
	public String getGpsLnt()
	{
		return GpsLnt;
	}
	
	public String getGpsLat()
	{
		return GpsLat;
	}
	public String getSpeed()
	{
		return Speed;
	}
	public String getGpsTime()
	{
		return GpsTime;
	}
	public String getTerinalID() {
		return TerinalID;
	}
	public void setTerinalID(String terinalID) {
		TerinalID = terinalID;
	}
	public String getDirection() {
		return Direction;
	}
	public void setDirection(String direction) {
		Direction = direction;
	}

	public void print(String TAG)
	{
		Log.v(TAG, "[TerinalID]" + TerinalID);
		Log.v(TAG, "[CarLicense]" + CarLicense);
		Log.v(TAG, "[GpsLnt]" + GpsLnt);
		Log.v(TAG, "[GpsLat]" + GpsLat);
		Log.v(TAG, "[Speed]" + Speed);
		Log.v(TAG, "[GpsTime]" + GpsTime);
		
	}
}
