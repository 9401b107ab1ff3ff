/*
 * Immutable call record, apart from duration, whose getState turns the direction, status and
 * duration strings into one of the four CALL_ codes.
 */
package cc.calravo.bean;

public class CallLog {
	
	public static final int CALL_FIALED = 3;		//呼叫失败
	public static final int CALL_CANCEL = 2;		//呼叫取消
	public static final int CALL_RECE = 1;			//呼叫成功
	public static final int CALL_UNRECE = 0;		//未接通
	
	
	public final String id;
	public final String number;
	public final String direction;
	public String duration;
	public final String time;
	public final String date;
	public final String status;
	public final String callType;

	public CallLog(String id, String number, String direction, String duration, String time, String date, String status, String callType) {
		this.id =id;
		this.number = number;
		this.direction = direction;
		this.duration = duration;
		this.time = time;
		this.date = date;
		this.status=status;
		this.callType=callType;
	}

	/**
	 * 0：未接通
	 * 1：已接通
	 * 2：取消
	 * 3：呼叫失败
	 * @return
	 */
	public int getState(){
		// Outgoing calls give CALL_CANCEL for status CallSuccess with duration "0", CALL_RECE for
		// CallSuccess otherwise, and CALL_FIALED for any other status. Other directions give
		// CALL_UNRECE for duration "0", else CALL_RECE. Duration must be exactly the string "0",
		// so "00" or null counts as connected. Example: incoming with duration "12" gives 1.
		int state = CALL_RECE;  
		//发出去
		if("CallOutgoing".equals(direction)){
			if("CallSuccess".equals(status)){//呼叫成功 取消
				if("0".equals(duration)){
					state = CALL_CANCEL;
				}
			}else{
				state = CALL_FIALED;//呼叫失败
			}
		}else{ //接收来的
			if("0".equals(duration)){
				state = CALL_UNRECE;
			}
		}
		return state;
		
	}
	
	

}
