/*
 * Single callback, doCancel, for reacting to a cancel action.
 */
package cc.calravo.listener;

public interface OnCancelListener {
    public void doCancel();
}
