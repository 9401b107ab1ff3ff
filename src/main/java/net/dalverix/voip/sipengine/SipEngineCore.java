/*
 * Declares the control surface of a SIP phone engine: core lifecycle, account registration,
 * placing, answering, holding and ending calls, audio processing switches, video channel and
 * camera control, and text messaging. Most operations report their outcome only as a boolean. The
 * exceptions are SendTextMessage, which returns a String, and GetCameraOrientation and
 * GetCallStatisticsfractionLost, which return ints.
 */
package net.dalverix.voip.sipengine;

public interface SipEngineCore {

    boolean UpdateCall(boolean withVideo);
    boolean AcceptCallUpdate(boolean accept);
    /**
     * Views are typed as Object, which keeps any UI toolkit type out of this interface.
     */
    boolean SetVideoWindowId(Object remoteView, Object localView);
    boolean StopVideoChannel();
    int GetCameraOrientation(int cameraId);
    boolean SwapCamera(int cameraId, Object view);
    boolean SetCameraOutputRotation(int rotation);



    boolean MakeCall( String uri);
    boolean HoldCall(boolean yesno);
    boolean MuteMic(boolean yesno);
    boolean MuteSpk(boolean yesno);
    boolean InCalling();

    boolean Hangup();

    boolean SendDtmf(String code);

    boolean CoreInit();
    boolean CoreEventProgress();
    boolean CoreTerminate();

    boolean AnswerCall();
    boolean HaveIncomingCall();
    boolean RegisterSipAccount(String uri, String password, String domain);
    boolean DeRegisterSipAccount();
    boolean ForceReRegster();
    boolean RefreshRegisters();
    boolean SetVoFEC(boolean yesno);
    boolean SetAGC(boolean yesno);
    boolean SetAEC(boolean yesno);
    boolean SetNS(boolean yesno, int mode);
    boolean AllowAutoAnswer(boolean yesno);
    boolean SetLoudspeakerStatus(boolean action);
    boolean SetUseICE(boolean yesno);
    boolean SetNetworkStateReachable(boolean is_reachable);
    /**
     * This overload, and the MakeCall overload below, add a video flag to the single-argument
     * forms declared above.
     */
    boolean AnswerCall(boolean video);
    boolean MakeCall( String uri, boolean with_video);
    boolean MakeCallAskAutoAnswer(String url, boolean auto_answer);
    boolean SetSpeakerVolume(int volume);
    boolean IsInitialized();
    boolean MakeUrlCall(String url);
    boolean EnableDebug(boolean enable);
    String SendTextMessage(String to, String text_msg);
    boolean SetRC4Crypt(boolean yesno, String password);
    int GetCallStatisticsfractionLost();
    /**
     * Takes a camera index plus both views in one call, as Object like SetVideoWindowId.
     */
    boolean StartVideoChannel(int cameraId, Object remoteView, Object localView);

}
