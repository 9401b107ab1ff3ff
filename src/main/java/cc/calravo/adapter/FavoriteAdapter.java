/*
 * Passes a User list to CustomAdapter and adds nothing else.
 */
package cc.calravo.adapter;

import cc.calravo.bean.User;

import java.util.List;

public class FavoriteAdapter extends CustomAdapter<User>{

	public FavoriteAdapter(List<User> list) {
		super(list);
	}

}
