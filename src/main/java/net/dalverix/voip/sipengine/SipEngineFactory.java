/*
 * Hands out one shared SipEngineFactory, built on first request from the class named in
 * factoryName. The subclass's createPhoneCore then builds a SipEngineCore for a listener and an
 * Android context.
 */
package net.dalverix.voip.sipengine;

import android.content.Context;

public abstract class SipEngineFactory {

	static SipEngineFactory theSipEngineFactory;

	private static String factoryName = "net.dalverix.voip.sipengine.SipEngineFactoryImpl";

	/**
	 * Get the singleton instance.
	 * 
	 * @return the singleton instance of the factory
	 */
	public static synchronized SipEngineFactory instance() {
		// Creates the single factory lazily by reflection from factoryName, so the native
		// libraries load on first use.
		try {
			if (theSipEngineFactory == null) {

				theSipEngineFactory = (SipEngineFactory) Class
						.forName(factoryName).newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("cannot instanciate factory ["+factoryName+"]");
		}
		// If loading or construction failed, the error is printed and null is returned. The field
		// stays null, so the next call tries again.
		return theSipEngineFactory;
	}

	public abstract SipEngineCore createPhoneCore(SipEngineEventListener lsn, Context context);
}
