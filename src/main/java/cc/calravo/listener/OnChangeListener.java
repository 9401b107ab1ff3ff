/*
 * Callback that receives the index of the tab to switch to.
 */
package cc.calravo.listener;

public interface OnChangeListener {
	public void changeTab(int index);
}
