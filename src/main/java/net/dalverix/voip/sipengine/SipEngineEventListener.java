/*
 * Callbacks that the SIP engine raises for engine state, registration, call progress, media,
 * camera rotation, friend status and text messaging events. Most of them carry only primitives or
 * strings.
 */
package net.dalverix.voip.sipengine;

public interface SipEngineEventListener {

    void OnSipEngineState(int state);
    void OnCallProcessing();
    void OnCallPaused();
    void OnCallPausedByRemote();
    void OnCallResuming();
    void OnCallResumingByRemote();
    void OnCallConnected();
    void OnVideoFrameSizeChanged(int width, int height);
    void OnCallUpdated(boolean wants_to_update_video);
    void OnCallReceivedUpdateRequest(boolean wants_to_update_video);
    void OnCallEnded();
    void OnCallFailed(int error_code);
    void OnCallRinging();
    void OnNewCall(int call_id, String from, boolean has_video);
    /**
     * The report arrives as a raw native pointer held in a long, not as a CallReport object, so
     * handling it needs a native wrapper.
     */
    void OnCallReport(long callreport_ptr);
    void OnRemoteDtmfClicked(int dtmf);
    void OnNewTextMessage(String from, String content);
    void OnCallMediaStreamConnected(int suc);
    void OnNetworkQuality(int quality);
    void OnRegistrationState(int state, int code);
    void OnFriendStatusUpdated(String num, int stat);
    void OnTextMessageDelivered(String messag_id);
    void OnCallStreamsRunning(boolean video);
    void OnTextMessageSendStatus(String message_id, int stat);
    void OnLocalCameraBeginChange(int rotate);
    void OnRemoteCameraBeginChange(int rotate);
    void OnLocalCameraChanged(int rotate);
    void OnRemoteCameraChanged(int rotate);

}
