/*
 * Wraps a native user record, identified by the handle in nativePtr, behind the UserInfo
 * interface. Each public getter and setter forwards to a private native method that takes the
 * handle as its first argument. The no-argument constructor asks native code to allocate a record
 * and marks it as owned. The long constructor adopts a handle made elsewhere and leaves it
 * unowned. Every accessor relies on the handle still naming a live native record.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.UserInfo;

public class UserInfoImpl implements UserInfo {

    /**
     * Opaque handle to the native record; every accessor passes it unchanged to native code, so it
     * must stay valid for as long as this object is used.
     */
    protected final long nativePtr;
    /**
     * True only when the no-argument constructor allocated the record; finalize reads it to decide
     * whether to free the handle.
     */
    protected final boolean create_by_java;

    public UserInfoImpl() {
        super();
        // Both fields are final, so whether this object owns the record is fixed here and cannot
        // change later.
        nativePtr = newUserInfoImpl();
        create_by_java = true;
    }

    public UserInfoImpl(long rawptr) {
        super();
        // The handle is adopted as is; the memory behind it stays with whoever created it and is
        // never released by this object.
        nativePtr = rawptr;
        create_by_java = false;
    }

    // Only release native memory that this object allocated itself
    @Override
    protected void finalize() throws Throwable {
        if(create_by_java)
            finalize(nativePtr);
    }


    @Override
    public String getNumber() {
        return getNumber(nativePtr);
    }

    @Override
    public String getUserName() {
        return getUserName(nativePtr);
    }

    @Override
    public String getEmail() {
        return getEmail(nativePtr);
    }

    @Override
    public String getSignature() {
        return getSignature(nativePtr);
    }

    @Override
    public String getDeviceToken() {
        return getDeviceToken(nativePtr);
    }

    @Override
    public long getImageDataLen() {
        // The native getter returns an int, which widens to long here, so the value always lies
        // within the int range.
        return getImageDataLen(nativePtr);
    }

    @Override
    public byte[] getHeadImageData() {
        return getHeadImageData(nativePtr);
    }

    @Override
    public boolean getAllowOfflineRequest() {
        return getAllowOfflineRequest(nativePtr);
    }

    @Override
    public boolean getBlocked() {
        return getBlocked(nativePtr);
    }

    @Override
    public void setNumber(String num) {
        setNumber(nativePtr, num);
    }

    @Override
    public void setUserName(String name) {
        setUserName(nativePtr, name);
    }

    @Override
    public void setEmail(String email) {
        setEmail(nativePtr, email);
    }

    @Override
    public void setSignature(String signature) {
        setSignature(nativePtr, signature);
    }

    @Override
    public void setDeviceToken(String device_token) {
        setDeviceToken(nativePtr, device_token);
    }

    @Override
    public void setImageDataLen(long len) {
        // The length travels to native code as a long, unlike the int that the native
        // getImageDataLen returns.
        setImageDataLen(nativePtr, len);
    }

    @Override
    public void setHeadImageData(byte[] imgData) {
        setHeadImageData(nativePtr, imgData);
    }

    @Override
    public void setAllowOfflineRequest(boolean allow_off_line_req) {
        setAllowOfflineRequest(nativePtr, allow_off_line_req);
    }

    /**
     * Allocates a fresh native record and returns its handle; only the no-argument constructor
     * calls it.
     */
    private native long newUserInfoImpl();

    /**
     * Frees the record behind the given handle; it is called only from finalize, and only when
     * create_by_java is true.
     */
    private native void finalize(long ptr);

    private native String getNumber(long ptr);
    private native String getUserName(long ptr);
    private native String getEmail(long ptr);
    private native String getSignature(long ptr);
    private native String getDeviceToken(long ptr);
    private native int getImageDataLen(long ptr);
    private native byte[] getHeadImageData(long ptr);
    private native boolean getAllowOfflineRequest(long ptr);
    private native boolean getBlocked(long ptr);
    private native void setNumber(long ptr, String num);
    private native void setUserName(long ptr, String name);
    private native void setEmail(long ptr, String email);
    private native void setSignature(long ptr, String signature);
    private native void setDeviceToken(long ptr, String device_token);
    private native void setImageDataLen(long ptr, long len);
    private native void setHeadImageData(long ptr, byte[] imgData);
    private native void setAllowOfflineRequest(long ptr, boolean allow_off_line_req);
    private native void setBlocked(long ptr, boolean blocked);
}
