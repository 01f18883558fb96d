/*
 * Plain holder for a device's login name, password, IP address, port and an integer handle, each
 * written and read through a matching Set/Get pair. Nothing here checks the values or links the
 * handle to the other fields.
 */
package com.cms.client;

public class Device 
{
    private String UserName;
    private String Password;
    private String ip;
    private int port;
    private int hHandle;
    
    public void SetHandle(int hHandle)
    {
        this.hHandle = hHandle;
    }
    
    public int GetHandle()
    {
        return hHandle;
    }
    
    public void SetUserName(String username)
    {
        this.UserName = username;
    }
    
    public String GetUserName()
    {
        return this.UserName;
    }
    
    public void SetPassword(String password)
    {
        this.Password = password;
    }
    
    public String GetPassword()
    {
        return Password;
    }
    
    public void SetIp(String strIP)
    {
        this.ip = strIP;
    }
    
    public String GetIp()
    {
        return this.ip;
    }
    
    public void SetPort(int nPort)
    {
        this.port = nPort;
    }
    
    public int GetPort()
    {
        return this.port;
    }
}
