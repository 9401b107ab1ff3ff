/*
 * Lets callers close a dialog or show it with an error message.
 */
package cc.calravo.listener;

public interface IDialogView {
    public void close();
    public void show(String errorMessage);
}
