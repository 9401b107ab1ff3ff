/*
 * Profile record exchanged with the RPC layer; DalveRixPRCImpl.ChangeUserInfo casts it to
 * UserInfoImpl, so any other implementation throws ClassCastException there.
 */
package net.dalverix.rpc;

public interface UserInfo {

	public String getNumber();
	
    public void setUserName(String user_name);
    
    public void setImageDataLen(long len);
    
    public String getUserName();
    
    public String getSignature();
    
    public String getDeviceToken();
    
    public byte[] getHeadImageData();
    
	public String getEmail();
    
	/**
	 * There is no matching setter, so the blocked flag can only be read through this interface.
	 */
	public boolean getBlocked();
	
	public long getImageDataLen();
	
	public boolean getAllowOfflineRequest();
	
	public void setNumber(String number);
	
	public void setDeviceToken(String device_token);
	
	public void setEmail(String email);
	
	public void setHeadImageData(byte[] image);
	
	public void setAllowOfflineRequest(boolean allow_off_line_req);
	
	public void setSignature(String sig);
	
}
