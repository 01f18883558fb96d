/*
 * Mutable data holder for one terminal: its ids, its transmit endpoint, its link and channel
 * settings, and its driver and contact details.
 */
package com.cms.client;

public class TerminalInfo {

	public String TerminalID;

	public String CarLicense;

	public String TransmitIP;

	public int TransmitPort;

	public int LinkType;

	public int ChannelCount;

	public String MobilePhone;

	public String ShutDownTime;

	public String Remark;

	public String DriverName;

	public String status;// 信号状态

	/**
	 * Returns the fixed label "Terminal" whatever the field values are.
	 */
	public String getType() {
		return "Terminal";
	}

	@Override
	public String toString() {
		// Lists every field by name, and prints unset strings as "null".
		return "TerminalInfo [TerminalID=" + TerminalID + ", CarLicense=" + CarLicense + ", TransmitIP=" + TransmitIP
				+ ", TransmitPort=" + TransmitPort + ", LinkType=" + LinkType + ", ChannelCount=" + ChannelCount
				+ ", MobilePhone=" + MobilePhone + ", ShutDownTime=" + ShutDownTime + ", Remark=" + Remark
				+ ", DriverName=" + DriverName + ", status=" + status + "]";
	}

}
