/*
 * Couples an Aps payload, the one reassignable field, with fixed type and num strings.
 */
package cc.calravo.bean;

public class PushMessage {
	public Aps aps;
	public final String type;
	public final String num;
	
	
	public PushMessage(Aps aps, String type, String num) {
		super(); 
		this.aps = aps;
		this.type = type;
		this.num = num;
	}

}
