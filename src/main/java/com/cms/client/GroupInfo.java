/*
 * Builds a tree of groups whose leaves are cars. AddGroup and AddCar attach children and give each
 * a depth one greater than its parent's, and getType classifies a node from that depth and whether
 * it holds cars. Child lists are created on first add.
 */
package com.cms.client;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {

	public String GroupID;
	public String GroupFatherID;
	public String GroupName;
	public String GroupFatherName;
	public String Remark;
	public String Type;
	public int level = 0;
	private List<CarInfo> carList;
	private List<GroupInfo> grouplist;
	
	/**
	 * GroupFatherID must be set before this call; a value of "0" marks a group with no parent.
	 */
	public boolean hasParent()
	{
		if(this.GroupFatherID.compareTo("0") != 0)
			return true;
		return false;
	}
	
	public boolean hasChild()
	{
		if(grouplist != null 
				||carList != null)
			return true;
		return false;
	}
	public void AddGroup(GroupInfo g)
	{
		if(grouplist == null)
			grouplist = new ArrayList<GroupInfo>();
		
		if(grouplist.contains(g) == false)
		{
			// Depth is copied when the child is added, so a parent should be attached before its
			// own children, e.g. root 0, then child 1, then grandchild 2.
			g.level = level + 1;
			grouplist.add(g);
		}
	}
	
	public String getType()
	{
		if(level == 0)
			Type = "root";
		else if(carList != null)
			Type = "motorcade";
		else Type = "intermediate";
		return Type;
		
	}
	
	public void AddCar(CarInfo c)
	{
		if(carList == null)
			carList = new ArrayList<CarInfo>();
		if(carList.contains(c) == false)
		{
			c.level = level + 1;
			carList.add(c);
		}
	}
	
	public List<GroupInfo> getGroupList() {
		
		return grouplist;
	}
	public List<CarInfo> getCarList()
	{
		return carList;
	}
}
