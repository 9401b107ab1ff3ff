package net.dalverix.rpc;

/**
 * One missed-call entry holding the caller number, the date string and the video flag, all fixed
 * at construction.
 */
public class OffLineCallLog {

	private String date_;
	private String from_;
	private boolean video_call_=false;
	
	public OffLineCallLog(String from, String date, boolean video_mode) {
		video_call_=video_mode;
		date_=date;
		from_=from;
	}

	/**
	 * @return the caller number
	 */
	public String getFrom() {
		return from_;
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date_;
	}
	
	/**
	 * @return whether it was a video call
	 */
	public boolean getIsVideoCall() {
		return video_call_;
	}
	
}
