package cc.calravo.bean;

import java.io.Serializable;

/**
 * A favorite user as listed by FavoriteAdapter. The plain CustomAdapter row shows toString().
 */
@SuppressWarnings("serial")
public class User implements Serializable {
	public String name;

	@Override
	public String toString() {
		return name;
	}
}
