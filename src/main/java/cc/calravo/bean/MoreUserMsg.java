/*
 * Implements the UserInfo interface as a plain serializable bean. Each setter stores its argument
 * in a public field, and the matching getter returns that field unchanged, so the fields may also
 * be read or written directly. getBlocked has no field or setter and always returns false.
 */
package cc.calravo.bean;

import java.io.Serializable;

import net.dalverix.rpc.UserInfo;

/**
 * @Title 用户需要更多的基本信息
 */
public class MoreUserMsg implements Serializable, UserInfo {
	/**
	 * Fixed at 1L; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;
	public String username;
	public String email;
	public String number;
	public String signature;
	/**
	 * Set by setImageDataLen independently of imageData; nothing ties it to the array's length.
	 */
	public long len;
	public byte[] imageData;
	public boolean allow_off_line_req;
	public String  device_token;
	public MoreUserMsg() {

	}
	
	
	@Override
	public void setNumber(String number) {
		this.number=number;
	}

	@Override
	public void setUserName(String userName) {
		this.username=userName;
	}

	@Override
	public void setEmail(String email) {
		this.email=email;
	}

	@Override
	public void setSignature(String signature) {
		this.signature=signature;
	}

	@Override
	public void setDeviceToken(String deviceToken) {
		this.device_token=deviceToken;
	}

	@Override
	public void setImageDataLen(long len) {
		this.len=len;
	}

	@Override
	public void setHeadImageData(byte[] data) {
		// Stores the caller's array itself, so later changes to that array show through
		// getHeadImageData.
		this.imageData=data;
	}

	@Override
	public void setAllowOfflineRequest(boolean allow_off_line_req) {
		this.allow_off_line_req=allow_off_line_req;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public String getDeviceToken() {
		return device_token;
	}

	@Override
	public long getImageDataLen() {
		return len;
	}

	@Override
	public byte[] getHeadImageData() {
		return imageData;
	}

	@Override
	public boolean getAllowOfflineRequest() {
		return allow_off_line_req;
	}
	@Override
	public boolean getBlocked() {
		return false;
	}
}
