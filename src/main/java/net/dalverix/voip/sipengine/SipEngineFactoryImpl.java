package net.dalverix.voip.sipengine;

import android.content.Context;
import android.util.Log;

public class SipEngineFactoryImpl extends SipEngineFactory {

    private static native boolean NativeInit();

    /*
    * load the so library
    * */
    static {
        // Runs once, when the class loads, before any native method of this class can be called.
        Log.d("*SipEngine*", "Loading SipEngineSDK...");
        System.loadLibrary("SipEngineSDK23");

        Log.d("*SipEngine*", "Loading sipua4-jni...");
        System.loadLibrary("sipua4-jni");
    }

    /*
    * Create a SipEngineCore instance with a SipEngineEventListener
    * and an Android Context.
    * */
    @Override
    public SipEngineCore createPhoneCore(SipEngineEventListener lsn, Context context)  {
        // Returns a new core on every call; nothing is cached or shared.
        return new SipEngineCoreImpl(lsn, context);

    }
}
