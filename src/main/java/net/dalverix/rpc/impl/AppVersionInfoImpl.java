/*
 * Wraps a native version record by its pointer; each getter forwards that pointer to a matching
 * native method, and nothing is cached in Java.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.AppVersionInfo;

public class AppVersionInfoImpl implements AppVersionInfo {

	protected final long nativePtr;

	public AppVersionInfoImpl(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	/**
	 * Empty finalizer: this wrapper never frees the native record it points to.
	 */
	@Override
	protected void finalize() throws Throwable {
	}

	@Override
	public int getType() {
		
		return getType(nativePtr);
	}

	@Override
	public String getVersion() {
		return getVersion(nativePtr);
	}
	@Override
	public int getVersionNum() {
		return getVersionNum(nativePtr);
	}
	@Override
	public String getDownloadUrl() {
		
		return getDownloadUrl(nativePtr);
	}

	private native int getType(long ptr);
	private native String getVersion(long ptr);
	private native int getVersionNum(long ptr);
	private native String getDownloadUrl(long ptr);

}
