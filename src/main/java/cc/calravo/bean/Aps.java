/*
 * Immutable trio of body, badge and sound strings carried by PushMessage.
 */
package cc.calravo.bean;

public class Aps {
	public final String body;
	public final String badge;
	public final String sound;
	public Aps(String body, String badge, String sound) {
		super();
		this.body = body;
		this.badge = badge;
		this.sound = sound;
	}
	
}
