/*
 * Single callback, doConfirm, for reacting to a confirm action.
 */
package cc.calravo.listener;

public interface OnConfirmListener {
    public void doConfirm();
}
