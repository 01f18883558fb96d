/*
 * Holds one vehicle's group, license, crew, line, status and remark. It also keeps a lazily
 * created terminal list, to which addTerminal adds a terminal only if no equal one is already
 * there.
 */
package com.cms.client;

import java.util.ArrayList;
import java.util.List;

public class CarInfo 
{
	public String GroupName;
	public String GroupID;
	public String CarLicense;
	public String DriverName;
	public String ConductorName;
	public String LineCode;
	public String Status;
	public String Remark;	
	public int level = 0;
   public List<TerminalInfo> terminalList;
   public String getType(){
	   return "car";
   }
   public void addTerminal(TerminalInfo t){
	   if(terminalList==null)
		   terminalList = new ArrayList<TerminalInfo>();
	   if(!terminalList.contains(t))
		   this.terminalList.add(t);
   }
}
