/*
 * Callback that receives the text of a pressed keypad key.
 */
package cc.calravo.listener;

public interface OnKeyPadClickListener {
	public void onkeyPadClick(String text);
}
