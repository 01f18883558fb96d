/*
 * Calls a .NET-style SOAP 1.1 web service through ksoap2 and turns its text replies into terminal,
 * car, group, status, GPS and permission objects. Each request sends the stored credentials to
 * mHostName + "/cms_service.asmx" and gets back one string holding a table: rows are separated by
 * ";" and fields by ",", and the first row is a header. getList merges terminal rows with car
 * status into mNodeList, which query and GetGPS then search, so getList must run before them.
 * GetRoot builds a group tree from three separate calls. Network or XML failures are printed and
 * end in an empty map, null or false.
 */
package com.cms.client;

import android.util.Log;

import com.cms.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every public fetch method does blocking network I/O, so on Android each must run off the main
 * thread.
 */
public class webService {
	private static final String TAG = "webService";
    /**
     * Fallback media port for terminals. GetTerminalInfo uses it when a row's port is empty or
     * "0", or its IP fails the check; it is parsed to an int on each use.
     */
    private final String mediaPort   	    = "17891";
	private String mHostName;
	private String mUsername;
	private String mPassword;
	/**
	 * Fallback relay IP. GetTerminalInfo substitutes it when a row's TransmitIP fails
	 * IPUtil.matchIpForRegex.
	 */
	private String ip;
	private String port;
	/**
	 * Filled only by getList and read by query and GetGPS. The same list object is cleared and
	 * refilled on each getList call, so a caller holding it sees the new contents.
	 */
	public List<TerminalInfo> mNodeList;
	public List<GroupInfo>    mRootList;
	
	/**
	 * Set by getUserPower to the fields of the first data row of the permission table; null until
	 * a call succeeds.
	 */
	public String[] powerArray;
	
	/**
	 * Only stores its arguments; no request is made until a fetch method is called.
	 */
	public webService(String host, String username, String password,String ip,String port)
	{
		mHostName = host;
		mUsername = username;
		mPassword = password;
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Makes two service calls in sequence and logs the time each takes. Every terminal gets the
	 * status of its car's license, and a missing status counts as "0".
	 */
	public List<TerminalInfo> getList()
	{
		if(mNodeList == null){
			mNodeList = new ArrayList<TerminalInfo>();
		}
		// The list is reused rather than replaced, so its earlier contents are dropped before the
		// refill.
		mNodeList.clear();
		long time = System.currentTimeMillis();
		Map<String, TerminalInfo> TerminalInfoMap = GetTerminalInfo();
		Log.d(TAG, "GetTerminalInfo():"+(System.currentTimeMillis()-time));
		time = System.currentTimeMillis();
		HashMap<String,String> CarStatus = GetAllCarStatus();
		Log.d(TAG, "GetAllCarStatus():"+(System.currentTimeMillis()-time));
				
		time = System.currentTimeMillis();
    	Iterator<String> iter = TerminalInfoMap.keySet().iterator();
    	while (iter.hasNext()) {
    		TerminalInfo terminalinfo = TerminalInfoMap.get(iter.next());
    		// Status is looked up by license plate, so terminals that share a CarLicense also
    		// share a status.
    		String status = CarStatus.get(terminalinfo.CarLicense);
    		if(status==null) status = "0";
    		terminalinfo.status = status;
    		// online terminals go to the front, offline ones to the back
    		if(terminalinfo.status.equals("0")){
    			// Offline terminals are appended and all others are inserted at index 0. As a
    			// result, non-"0" terminals end up in reverse iteration order. For example,
    			// iterating A(1), B(0), C(1) gives [C, A, B]. HashMap iteration order is
    			// unspecified, so the order within each group can differ from one call to the
    			// next.
    			mNodeList.add(mNodeList.size(),terminalinfo);
    		}else{
    			mNodeList.add(0, terminalinfo);
    		}
    	}
    	Log.d(TAG, "Map->List:"+(System.currentTimeMillis()-time));
		return mNodeList;
	}
	
	/**
	 * Returns a license-to-status map, or an empty map if the call fails or the response is null.
	 */
	public HashMap<String,String> GetAllCarStatus(){
		HashMap<String,String> map = new HashMap<String,String>();
		SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		String strNamespace = "cq-video.cn";
		String strMethodName = "Ver3_GetAllCarStatus";
		
		String serviceURL = mHostName + "/cms_service.asmx";

		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("username", mUsername);
		objSoapRequest.addProperty("userpassword", mPassword);
		
		objSoapEnvelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The dotNet flag makes ksoap2 encode parameters the way ASMX services expect them.
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);
		
		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		// With debug on, ksoap2 keeps the raw request and response dumps on the transport.
		objHTTPTransport.debug = true;

		String result = "";
		try {
			// The SOAPAction header is the namespace and method name joined by "/".
			objHTTPTransport.call(strNamespace+"/"+strMethodName, objSoapEnvelope);
			Object objSoapResult = objSoapEnvelope.getResponse();
			if (objSoapResult != null) {
				result = objSoapEnvelope.getResponse().toString();
				Log.v(TAG, "[Ver3_GetAllCarStatus]" + result);
				// first row is the table header, each further row is "CarLicense,status"
				String[] DevInfo_arr = result.split(";");
				String[] elem_arr;
				for(int i=1; i<DevInfo_arr.length; ++i){
					elem_arr = DevInfo_arr[i].split(",");
					map.put(elem_arr[0], elem_arr[1]);
				}
				return map;
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return map;		
	}
	

	/**
	 * Linear scan that returns the first terminal with that ID. It returns null if getList has
	 * never filled the list or nothing matches.
	 */
	public TerminalInfo query(String terminalID)
	{
		if (mNodeList != null) {
			for (int i = 0; i< mNodeList.size(); i++) {
				if ( (mNodeList.get(i).TerminalID).equals( terminalID))
					return mNodeList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when the reply text parses as "true", compared without regard to case by
	 * Boolean.parseBoolean. Any other text, a null response or an exception gives false. The
	 * parameter names here differ from those the other calls use.
	 */
	public boolean CheckIn()
	{
		String strNamespace = "cq-video.cn";
		String strMethodName = "Login";
		String serviceURL = mHostName + "/cms_service.asmx";
		Log.v(TAG, "serviceURL =" + serviceURL);
		SoapObject objSoapRequest = new SoapObject(strNamespace, strMethodName);

		//参数写法
		objSoapRequest.addProperty("_userName", mUsername);
		objSoapRequest.addProperty("_newPassword", mPassword);
		SoapSerializationEnvelope objSoapEnvelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);

		//定义调用的WebService地址
		HttpTransportSE objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true;
		Log.v(TAG, "[CheckIn]" + objSoapRequest.getName());
		try {
			objHTTPTransport.call("cq-video.cn/Login", objSoapEnvelope);
			Object objSoapResult = objSoapEnvelope.getResponse();
			Log.v(TAG, "envelope.getResponse().toString() =" + objSoapResult);
			if (objSoapResult != null) {
				boolean result = Boolean.parseBoolean(objSoapEnvelope.getResponse().toString());
				return result;
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Resolves the terminal's license from mNodeList, so getList must have run first. If no
	 * terminal matches, the request is still sent with an empty license.
	 */
	public GpsData GetGPS(String terminalID){
		Log.v(TAG, "[GetGPS]terminalID = " + terminalID);
		String carLicense = "";
		for(int i=0; i<mNodeList.size(); ++i)
		{
			if(mNodeList.get(i).TerminalID.equals(terminalID))
			{
				carLicense = mNodeList.get(i).CarLicense;
				break;
			}
		}
		Log.v(TAG, "[GetGPS]carLicense = " + carLicense);
		
		SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		String strNamespace = "cq-video.cn";
		String strMethodName = "getLastGpsIsFiles";
		
		String serviceURL = mHostName + "/cms_service.asmx";

		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("carLicenses", carLicense);
		// Sent as a boolean SOAP property, not as text.
		objSoapRequest.addProperty("isfiles", true);
		objSoapRequest.addProperty("_userName", mUsername);
		objSoapRequest.addProperty("_userPassword", mPassword);
		Log.v(TAG, "[getLastGpsIsFiles]request = " + objSoapRequest.getName());
		
		objSoapEnvelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);
		
		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true;

		String result = "";
		try {
			objHTTPTransport.call("cq-video.cn/getLastGpsIsFiles", objSoapEnvelope);
			Object objSoapResult = objSoapEnvelope.getResponse();
			if (objSoapResult != null) {
				result = objSoapEnvelope.getResponse().toString();
				Log.v(TAG, "[getLastGpsIsFiles]result = " + result);
				String[] gps_info = result.split(";");
				// At least a header and one data row are needed; only the first data row is turned
				// into a GpsData, and an empty table gives null.
				if(gps_info.length <= 1) return null;
				String[] Table_Header = gps_info[0].split(",");
				String[] elem_arr = gps_info[1].split(",");
				GpsData gpsdata = new GpsData();
				// Fields are matched to header names exactly as the server spells them, so the
				// column order may vary. Columns with names not listed are ignored and leave their
				// field unset.
				for(int i=0; i<elem_arr.length; ++i){
					if(Table_Header[i].compareTo("TerinalID") == 0){
						gpsdata.TerinalID = elem_arr[i];
					}else if(Table_Header[i].compareTo("GpsLnt") == 0){
						gpsdata.GpsLnt = elem_arr[i];
					}else if(Table_Header[i].compareTo("GpsLat") == 0){
						gpsdata.GpsLat = elem_arr[i];
					}else if(Table_Header[i].compareTo("Speed") == 0){
						gpsdata.Speed = elem_arr[i];
					}else if(Table_Header[i].compareTo("GpsTime") == 0){
						gpsdata.GpsTime = elem_arr[i];
					}else if(Table_Header[i].compareTo("Direction") == 0){
						gpsdata.Direction = elem_arr[i];
					}
				}
				return gpsdata;
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a fresh tree from three calls on each invocation, without touching mNodeList.
	 * Terminals are attached to cars first, then cars to groups, and finally the groups for which
	 * hasParent() is false are collected as roots. Group-to-group nesting is already done by
	 * GetGroupInfo.
	 */
	public List<GroupInfo> GetRoot(boolean bReflash){
		List<GroupInfo> rootlist = new ArrayList<GroupInfo>();
		Map<String, TerminalInfo> TerminalMap = GetTerminalInfo();
		Map<String, CarInfo> CarMap = GetCarInfo();
		Map<String, GroupInfo> GroupMap = GetGroupInfo();
    	//List Graph init
    	Iterator<String> iter = TerminalMap.keySet().iterator();
    	while (iter.hasNext()) {
    		TerminalInfo terminalinfo = TerminalMap.get(iter.next());
    		// A terminal whose license matches no car row is left out of the tree.
    		CarInfo carinfo = CarMap.get(terminalinfo.CarLicense);
    		if(carinfo != null)
    			carinfo.addTerminal(terminalinfo);
		}
    	iter = CarMap.keySet().iterator();
    	while (iter.hasNext()) {
    		CarInfo carinfo = CarMap.get(iter.next());
    		// A car whose GroupID matches no group is left out of the tree.
    		GroupInfo groupinfo = GroupMap.get(carinfo.GroupID);
    		if(groupinfo != null)
    			groupinfo.AddCar(carinfo);
    	}
    	iter = GroupMap.keySet().iterator();
    	while (iter.hasNext()) {
    		GroupInfo groupinfo = GroupMap.get(iter.next());
   			if(groupinfo.hasParent() == false)
   				rootlist.add(groupinfo);
    	}
		return rootlist;
	}
	/**
	 * Returns every group keyed by GroupID, with children already attached to their parents and a
	 * level set on each group.
	 */
	public Map<String,GroupInfo> GetGroupInfo(){
		Log.v(TAG, "[GetGroupInfo]__1");
        Map<String,GroupInfo> groupMap = new HashMap<String,GroupInfo>();
		SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		
		String strNamespace = "cq-video.cn";
		String strMethodName = "GetGroupInfo";
		
		String serviceURL = mHostName + "/cms_service.asmx";
		Log.v(TAG, "serviceURL =" + serviceURL);
		Log.v(TAG, "[GetGroupInfo]__3");
				
		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("username", mUsername);
		objSoapRequest.addProperty("userpassword", mPassword);

		objSoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);
		Log.v(TAG, "[GetGroupInfo]__4");
		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true;
		Log.v(TAG, "[GetGroupInfo]" + objSoapRequest.getName());

		Log.v(TAG, "[GetGroupInfo]__5");
		try {
			objHTTPTransport.call("cq-video.cn/GetGroupInfo", objSoapEnvelope);
			Object objSoapResult = objSoapEnvelope.getResponse();
			String result = "";
			if (objSoapResult != null) {
				result = objSoapEnvelope.getResponse().toString();
				String[] DevInfo_arr = result.split(";");
				GroupInfo groupinfo;
				// The header row gives each field position a name, so columns are matched by name
				// rather than by position.
				String[] Table_Header = DevInfo_arr[0].split(",");
				for(int i=1; i<DevInfo_arr.length; ++i){
					String[] elem_arr = DevInfo_arr[i].split(",");
					groupinfo = new GroupInfo();
					for(int j=0; j<elem_arr.length; ++j){
						if(Table_Header[j].compareTo("GroupID") == 0){
							groupinfo.GroupID = elem_arr[j];
						}else if(Table_Header[j].compareTo("GroupName") == 0){
							groupinfo.GroupName = elem_arr[j];
						}else if(Table_Header[j].compareTo("GroupFatherID") == 0){
							groupinfo.GroupFatherID = elem_arr[j];
						}else if(Table_Header[j].compareTo("GroupFatherName") == 0){
							groupinfo.GroupFatherName = elem_arr[j];
						}else if(Table_Header[j].compareTo("Remark") == 0){
							groupinfo.Remark = elem_arr[j];
						}
					}
					// attach to an already known parent group, otherwise treat as top level
					if(groupMap.get(groupinfo.GroupFatherID)!=null){
						groupinfo.level = groupMap.get(groupinfo.GroupFatherID).level + 1;
						groupMap.put(groupinfo.GroupID, groupinfo);
						groupMap.get(groupinfo.GroupFatherID).AddGroup(groupinfo);
					}else{
						groupinfo.level = 0;
						groupMap.put(groupinfo.GroupID, groupinfo);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		Log.v(TAG, "[GetGroupInfo]__end");
		return groupMap;
	}
	
	/**
	 * Returns cars keyed by CarLicense; when a license repeats, the later row replaces the earlier
	 * one.
	 */
	public Map<String,CarInfo> GetCarInfo()
	{
		Map<String,CarInfo> carMap = new HashMap<String,CarInfo>();
		
		SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		
		String strNamespace = "cq-video.cn";
		String strMethodName = "GetCarInfo";
		
		String serviceURL = mHostName + "/cms_service.asmx";
		Log.v(TAG, "serviceURL =" + serviceURL);

		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("username", mUsername);
		objSoapRequest.addProperty("userpassword", mPassword);
		objSoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);

		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true; //打印日志调试
		Log.v(TAG, objSoapRequest.getName());
		try {
			objHTTPTransport.call("cq-video.cn/GetCarInfo", objSoapEnvelope);
			Object objSoapResult = objSoapEnvelope.getResponse();
			Log.v(TAG, "[GetCarInfo]" + objSoapResult);
			if (objSoapResult != null) {
				String result = objSoapEnvelope.getResponse().toString();
				String[] DevInfo_arr = result.split(";");
				CarInfo carinfo;
				String[] Table_Header = DevInfo_arr[0].split(",");
				for(int i=1; i<DevInfo_arr.length; ++i){
					String[] elem_arr = DevInfo_arr[i].split(",");
					carinfo = new CarInfo();
					for(int j=0; j<elem_arr.length; ++j){
						if(Table_Header[j].compareTo("CarLicense") == 0){
							carinfo.CarLicense = elem_arr[j];
						}else if(Table_Header[j].compareTo("DriverName") == 0){
							carinfo.DriverName = elem_arr[j];
						}else if(Table_Header[j].compareTo("GroupID") == 0){
							carinfo.GroupID = elem_arr[j];
						}else if(Table_Header[j].compareTo("GroupName") == 0){
							carinfo.GroupName = elem_arr[j];
						}else if(Table_Header[j].compareTo("Remark") == 0){
							carinfo.Remark = elem_arr[j];
						}
					}
					carMap.put(carinfo.CarLicense, carinfo);
				}
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return carMap;
	}
	
	/**
	 * Returns terminals keyed by TerminalID, with TransmitIP and TransmitPort replaced by
	 * fallbacks when the server's values are unusable.
	 */
	public Map<String,TerminalInfo> GetTerminalInfo(){
        Map<String,TerminalInfo> terminalMap = new HashMap<String,TerminalInfo>();
        
		SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		String strNamespace = "cq-video.cn";
		String strMethodName = "GetTerminalInfo";
		
		String serviceURL = mHostName + "/cms_service.asmx";

		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("username", mUsername);
		objSoapRequest.addProperty("userpassword", mPassword);
		objSoapEnvelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);
		
		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true; //打印日志调试

		String result = "";
		try {
			objHTTPTransport.call("cq-video.cn/GetTerminalInfo", objSoapEnvelope);
			if (objSoapEnvelope.getResponse() != null) {
				result = objSoapEnvelope.getResponse().toString();
				String[] DevInfo_arr = result.split(";");
				TerminalInfo terminalinfo;
				String[] Table_Header = DevInfo_arr[0].split(",");
				for(int i=1; i<DevInfo_arr.length; ++i){
					terminalinfo = new TerminalInfo();
					String[] elem_arr = DevInfo_arr[i].split(",");
					for(int j=0; j<elem_arr.length; ++j){
						if(Table_Header[j].compareTo("TerminalID") == 0){
							terminalinfo.TerminalID = elem_arr[j];
						}else if(Table_Header[j].compareTo("CarLicense") == 0){
							terminalinfo.CarLicense = elem_arr[j];
						}else if(Table_Header[j].compareTo("TransmitIP") == 0){
							// An address that fails the IPUtil regex, such as an empty field, is
							// replaced by the constructor's ip.
							if(elem_arr[j] != null && IPUtil.matchIpForRegex(elem_arr[j])){
								terminalinfo.TransmitIP = elem_arr[j];
							}else
								terminalinfo.TransmitIP = getIp();
						}else if(Table_Header[j].compareTo("TransmitPort") == 0){
							// This check reads TransmitIP as already set on this row, so it relies
							// on the TransmitIP column coming before TransmitPort in the header.
							// The port falls back to mediaPort when the IP fails the check or the
							// value is empty or "0"; for example, "0" becomes 17891.
							if(IPUtil.matchIpForRegex(terminalinfo.TransmitIP) && elem_arr[j] != null && elem_arr[j].length() != 0 && !elem_arr[j].equals("0")){
								terminalinfo.TransmitPort = Integer.parseInt(elem_arr[j]);
							}else
								terminalinfo.TransmitPort = Integer.parseInt(mediaPort);
						}else if(Table_Header[j].compareTo("LinkType") == 0){
							// Integer.parseInt throws NumberFormatException on non-numeric text.
							// The catch blocks do not handle that exception, so it propagates to
							// the caller.
							terminalinfo.LinkType = Integer.parseInt(elem_arr[j]);
						}else if(Table_Header[j].compareTo("ChannelCount") == 0){
							terminalinfo.ChannelCount = Integer.parseInt(elem_arr[j]);
						}else if(Table_Header[j].compareTo("MobilePhone") == 0){
							terminalinfo.MobilePhone = elem_arr[j];
						}else if(Table_Header[j].compareTo("ShutDownTime") == 0){
							terminalinfo.ShutDownTime = elem_arr[j];
						}else if(Table_Header[j].compareTo("DriverName") == 0){
							terminalinfo.DriverName = elem_arr[j];
						}
					}
					// Each row is keyed by its TerminalID, so a later row with the same ID
					// replaces an earlier one.
					terminalMap.put(terminalinfo.TerminalID, terminalinfo);
				}
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return terminalMap;
	}

    /**
     * Also used inside GetTerminalInfo as the TransmitIP fallback.
     */
    public String getIp() {
		return ip;
	}
    
    /**
     * Returns the constructor's port; no request in the code uses it.
     */
    public String getPort() {
		return port;
	}
    
    /**
     * Stores the result in powerArray rather than returning it. If the call fails, the response
     * is null or it holds no row after the header, powerArray keeps its previous value, which may
     * be null.
     */
    public void getUserPower()
    {
    	SoapObject objSoapRequest = null;
		SoapSerializationEnvelope objSoapEnvelope= null;
		HttpTransportSE objHTTPTransport = null;
		String strNamespace = "cq-video.cn";
		String strMethodName = "GetUserPowers";
		
		String serviceURL = mHostName + "/cms_service.asmx";

		//参数写法
		objSoapRequest = new SoapObject(strNamespace,strMethodName);
		objSoapRequest.addProperty("username", mUsername);
		objSoapRequest.addProperty("userpassword", mPassword);
		objSoapEnvelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objSoapEnvelope.dotNet = true;
		objSoapEnvelope.setOutputSoapObject(objSoapRequest);
		        
		//定义调用的WebService地址
		objHTTPTransport = new HttpTransportSE(serviceURL);
		objHTTPTransport.debug = true; //打印日志调试

		try {
			objHTTPTransport.call(strNamespace+"/"+strMethodName, objSoapEnvelope);
			
			if (objSoapEnvelope.getResponse() != null) {				
				// Takes the second ";"-separated row, which is the first row after the header, and
				// splits it on ",". For "h;1,0,1", powerArray becomes ["1","0","1"]. If there is
				// no such row, indexing throws ArrayIndexOutOfBoundsException, which is caught
				// below.
				String str = objSoapEnvelope.getResponse().toString().split(";")[1];				
				powerArray = str.split(",");
				Log.v(TAG, "power:"+ Arrays.asList(powerArray));
				
			}
		} catch (IOException e) {
        e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
    }

}
