/*
 * Holds one lazily created factory, built by reflection from a configurable class name; that
 * factory creates RPC clients bound to a listener.
 */
package net.dalverix.rpc;

public abstract class DalveRixRPCFactory {

	static DalveRixRPCFactory theDalveRixRPCFactory;
	
	private static String factoryName="net.dalverix.rpc.DalveRixRPCFactoryImpl";

	/**
	 * Has no effect once instance has succeeded, because the cached factory is kept.
	 */
	public static void setFactoryClassName(String className)
	{
		factoryName=className;
	}
	
	/**
	 * Get the singleton instance.
	 * 
	 * @return the singleton instance of the factory
	 */
	public static synchronized DalveRixRPCFactory instance() {
		// On any failure the error is printed and null is returned, and the next call tries again.
		try {
			if (theDalveRixRPCFactory == null) {

				theDalveRixRPCFactory = (DalveRixRPCFactory) Class
						.forName(factoryName).newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("cannot instanciate factory ["+factoryName+"]");
		}
		return theDalveRixRPCFactory;
	}

	public abstract DalveRixRPC createPhoneCore(DalveRixRPCListener alistener);
}
