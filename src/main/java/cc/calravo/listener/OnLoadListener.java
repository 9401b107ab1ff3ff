/*
 * Single callback, loadMore, asking the implementer to load more items.
 */
package cc.calravo.listener;

public interface OnLoadListener {
	public void loadMore();
}
