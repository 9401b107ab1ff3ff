/*
 * Mutable holder of address, body and date strings, null until assigned.
 */
package cc.calravo.bean;

public final class Verfication {

	public String address;
	public String body;
	public String date;

	public Verfication() {

	}

}
