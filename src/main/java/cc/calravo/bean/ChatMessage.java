/*
 * Immutable conversation-list entry of number, name, last message text, date and searchSection,
 * all set once.
 */
package cc.calravo.bean;

public class ChatMessage {

	public final String number;
	public final String name;
	public final String lastMsg;
	public final String date;
	public final String searchSection;
	
	public ChatMessage(String number, String name, String lastMsg, String date, String searchSection) {
		this.number = number;
		this.name = name;
		this.lastMsg = lastMsg;
		this.date = date;
		this.searchSection = searchSection;
	}
	
}
