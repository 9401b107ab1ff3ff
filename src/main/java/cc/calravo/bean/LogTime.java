/*
 * Serializable pair of string lists, times and durations, each starting empty rather than null.
 */
package cc.calravo.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogTime implements Serializable{

	public List<String> times = new ArrayList<String>();
	public List<String> durations = new ArrayList<String>();
}
