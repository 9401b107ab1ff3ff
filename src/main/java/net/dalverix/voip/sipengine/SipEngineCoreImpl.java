/*
 * Java side of the native SIP engine. Construction hands the listener to native code and keeps the
 * handle it returns, and each public override then calls a private native twin of the same name
 * that takes that handle as an extra first argument. Results go back to the caller unchanged, so
 * success and failure are whatever the engine reports, and no argument is checked or stored in
 * Java. The handle is the only state held in Java, so any rule about call order or threads is the
 * engine's, together with that of whoever calls CoreEventProgress.
 */
package net.dalverix.voip.sipengine;

import android.content.Context;

/**
 * Each public method forwards to a native method, passing nativePtr first. Events arrive later on
 * the listener, from inside CoreEventProgress.
 */
public class SipEngineCoreImpl implements SipEngineCore {

	/**
	 * Native handle created with the listener; it never changes after construction.
	 */
	protected final long nativePtr;

	public SipEngineCoreImpl(SipEngineEventListener alistener, Context context) {
		// If the native library has not been loaded into the process, this first native call
		// throws UnsatisfiedLinkError and no object is created.
		nativePtr = newSipEngineCoreImpl(alistener);
	}

	private native long newSipEngineCoreImpl(SipEngineEventListener listener);

	/**
	 * Each native shares its name with a public method and differs only by the leading long, so
	 * the public method reaches it through overload resolution; dropping the long from a call
	 * would make the method call itself forever.
	 */
	private native boolean UpdateCall(long ptr, boolean withVideo);
	private native boolean AcceptCallUpdate(long ptr, boolean accept);
	private native boolean SetVideoWindowId(long ptr, Object remoteView, Object localView);
	private native boolean StopVideoChannel(long ptr);
	private native int GetCameraOrientation(long ptr, int cameraId);
	private native boolean SwapCamera(long ptr, int cameraId, Object view);
	private native boolean SetCameraOutputRotation(long ptr, int rotation);
	private native boolean MakeCall(long ptr, String uri);
	private native boolean HoldCall(long ptr, boolean yesno);
	private native boolean MuteMic(long ptr, boolean yesno);
	private native boolean MuteSpk(long ptr, boolean yesno);
	private native boolean InCalling(long ptr);
	private native boolean Hangup(long ptr);
	private native boolean SendDtmf(long ptr, String code);
	private native boolean CoreInit(long ptr);
	private native boolean CoreEventProgress(long ptr);
	private native boolean CoreTerminate(long ptr);
	private native boolean AnswerCall(long ptr);
	private native boolean HaveIncomingCall(long ptr);
	private native boolean RegisterSipAccount(long ptr, String uri, String password, String domain);
	private native boolean DeRegisterSipAccount(long ptr);
	private native boolean ForceReRegster(long ptr);
	private native boolean RefreshRegisters(long ptr);
	private native boolean SetVoFEC(long ptr, boolean yesno);
	private native boolean SetAGC(long ptr, boolean yesno);
	private native boolean SetAEC(long ptr, boolean yesno);
	private native boolean SetNS(long ptr, boolean yesno, int mode);
	private native boolean AllowAutoAnswer(long ptr, boolean yesno);
	private native boolean SetLoudspeakerStatus(long ptr, boolean action);
	private native boolean SetUseICE(long ptr, boolean yesno);
	private native boolean SetNetworkStateReachable(long ptr, boolean is_reachable);
	/**
	 * These two back the public AnswerCall(boolean) and MakeCall(String, boolean) overloads under
	 * different names, so a search for the native symbol has to use these names, not the Java
	 * ones.
	 */
	private native boolean AnswerCallWithVideo(long ptr, boolean video);
	private native boolean MakeCallWithVideo(long ptr, String uri, boolean with_video);
	private native boolean MakeCallAskAutoAnswer(long ptr, String url, boolean auto_answer);
	private native boolean SetSpeakerVolume(long ptr, int volume);
	private native boolean IsInitialized(long ptr);
	private native boolean MakeUrlCall(long ptr, String url);
	private native boolean EnableDebug(long ptr, boolean enable);
	private native String SendTextMessage(long ptr, String to, String text_msg);
	private native boolean SetRC4Crypt(long ptr, boolean yesno, String password);
	/**
	 * Returns the engine's raw integer; nothing is scaled or checked in Java.
	 */
	private native int GetCallStatisticsfractionLost(long ptr);
	private native boolean StartVideoChannel(long ptr, int cameraId, Object remoteView, Object localView);

	/**
	 * Like every override below, this is a one-line call of the native twin with nativePtr; the
	 * engine decides what a false result means.
	 */
	@Override
	public boolean UpdateCall(boolean withVideo) {
		return UpdateCall(nativePtr, withVideo);
	}

	@Override
	public boolean AcceptCallUpdate(boolean accept) {
		return AcceptCallUpdate(nativePtr, accept);
	}

	/**
	 * Callers pass the remote view first and the local view second.
	 */
	@Override
	public boolean SetVideoWindowId(Object remoteView, Object localView) {
		return SetVideoWindowId(nativePtr, remoteView, localView);
	}

	@Override
	public boolean StopVideoChannel() {
		return StopVideoChannel(nativePtr);
	}

	@Override
	public int GetCameraOrientation(int cameraId) {
		return GetCameraOrientation(nativePtr, cameraId);
	}

	@Override
	public boolean SwapCamera(int cameraId, Object view) {
		return SwapCamera(nativePtr, cameraId, view);
	}

	@Override
	public boolean SetCameraOutputRotation(int rotation) {
		return SetCameraOutputRotation(nativePtr, rotation);
	}

	@Override
	public boolean MakeCall(String uri) {
		return MakeCall(nativePtr, uri);
	}

	@Override
	public boolean HoldCall(boolean yesno) {
		return HoldCall(nativePtr, yesno);
	}

	@Override
	public boolean MuteMic(boolean yesno) {
		return MuteMic(nativePtr, yesno);
	}

	@Override
	public boolean MuteSpk(boolean yesno) {
		return MuteSpk(nativePtr, yesno);
	}

	@Override
	public boolean InCalling() {
		return InCalling(nativePtr);
	}

	@Override
	public boolean Hangup() {
		return Hangup(nativePtr);
	}

	@Override
	public boolean SendDtmf(String code) {
		return SendDtmf(nativePtr, code);
	}

	@Override
	public boolean CoreInit() {
		return CoreInit(nativePtr);
	}

	/**
	 * Because events are delivered from inside this call, listener methods run on the thread that
	 * calls it, and none arrive between calls.
	 */
	@Override
	public boolean CoreEventProgress() {
		return CoreEventProgress(nativePtr);
	}

	@Override
	public boolean CoreTerminate() {
		return CoreTerminate(nativePtr);
	}

	@Override
	public boolean AnswerCall() {
		return AnswerCall(nativePtr);
	}

	@Override
	public boolean HaveIncomingCall() {
		return HaveIncomingCall(nativePtr);
	}

	/**
	 * The password and domain go to native code as given; Java neither checks nor keeps them.
	 */
	@Override
	public boolean RegisterSipAccount(String uri, String password, String domain) {
		return RegisterSipAccount(nativePtr, uri, password, domain);
	}

	@Override
	public boolean DeRegisterSipAccount() {
		return DeRegisterSipAccount(nativePtr);
	}

	@Override
	public boolean ForceReRegster() {
		return ForceReRegster(nativePtr);
	}

	@Override
	public boolean RefreshRegisters() {
		return RefreshRegisters(nativePtr);
	}

	@Override
	public boolean SetVoFEC(boolean yesno) {
		return SetVoFEC(nativePtr, yesno);
	}

	@Override
	public boolean SetAGC(boolean yesno) {
		return SetAGC(nativePtr, yesno);
	}

	@Override
	public boolean SetAEC(boolean yesno) {
		return SetAEC(nativePtr, yesno);
	}

	/**
	 * mode is passed through unchecked; its valid values are the engine's to define.
	 */
	@Override
	public boolean SetNS(boolean yesno, int mode) {
		return SetNS(nativePtr, yesno, mode);
	}

	@Override
	public boolean AllowAutoAnswer(boolean yesno) {
		return AllowAutoAnswer(nativePtr, yesno);
	}

	@Override
	public boolean SetLoudspeakerStatus(boolean action) {
		return SetLoudspeakerStatus(nativePtr, action);
	}

	@Override
	public boolean SetUseICE(boolean yesno) {
		return SetUseICE(nativePtr, yesno);
	}

	@Override
	public boolean SetNetworkStateReachable(boolean is_reachable) {
		return SetNetworkStateReachable(nativePtr, is_reachable);
	}

	/**
	 * This overload maps to AnswerCallWithVideo, not to the native AnswerCall that the no-argument
	 * version uses.
	 */
	@Override
	public boolean AnswerCall(boolean video) {
		return AnswerCallWithVideo(nativePtr, video);
	}

	/**
	 * Likewise maps to MakeCallWithVideo; the one-argument MakeCall uses the native MakeCall.
	 */
	@Override
	public boolean MakeCall(String uri, boolean with_video) {
		return MakeCallWithVideo(nativePtr, uri, with_video);
	}

	@Override
	public boolean MakeCallAskAutoAnswer(String url, boolean auto_answer) {
		return MakeCallAskAutoAnswer(nativePtr, url, auto_answer);
	}

	/**
	 * volume is passed through unchecked.
	 */
	@Override
	public boolean SetSpeakerVolume(int volume) {
		return SetSpeakerVolume(nativePtr, volume);
	}

	/**
	 * Asks the engine each time; no initialized flag is kept in Java.
	 */
	@Override
	public boolean IsInitialized() {
		return IsInitialized(nativePtr);
	}

	@Override
	public boolean MakeUrlCall(String url) {
		return MakeUrlCall(nativePtr, url);
	}

	@Override
	public boolean EnableDebug(boolean enable) {
		return EnableDebug(nativePtr, enable);
	}

	/**
	 * Returns the engine's String as is; what it contains is decided in native code.
	 */
	@Override
	public String SendTextMessage(String to, String text_msg) {
		return SendTextMessage(nativePtr, to, text_msg);
	}

	/**
	 * The password travels with the flag to the engine; the Java object keeps no copy.
	 */
	@Override
	public boolean SetRC4Crypt(boolean yesno, String password) {
		return SetRC4Crypt(nativePtr, yesno, password);
	}

	@Override
	public int GetCallStatisticsfractionLost() {
		return GetCallStatisticsfractionLost(nativePtr);
	}

	/**
	 * Callers pass a camera index, then the remote view and the local view.
	 */
	@Override
	public boolean StartVideoChannel(int cameraId, Object remoteView, Object localView) {
		// cameraId is not checked here, so an index the device lacks reaches the engine as is.
		return StartVideoChannel(nativePtr, cameraId, remoteView, localView);
	}

}
