/*
 * Serializable mutable record of a number, name, type, direction, date and int status, plus times,
 * durations and ids lists that start empty rather than null.
 */
package cc.calravo.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogGroup implements Serializable{
	
	public String number;
	public String name;
	public String type;
	public String direction;
	public String date;
	public List<String> times = new ArrayList<String>();
	public List<String> durations = new ArrayList<String>();
	public List<String> ids = new ArrayList<String>();
	public int status;
	
}
