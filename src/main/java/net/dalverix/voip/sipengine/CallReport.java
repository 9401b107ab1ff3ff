/*
 * Read-only view of one call's record: its parties, time, media type, direction, status, duration
 * and recording file.
 */
package net.dalverix.voip.sipengine;

public interface CallReport {

    String getFrom();
    String getTo();
    String getDateTime();
    boolean isVideoCall();
    boolean getCallRecord();
    CallDirection getDirection();
    CallStatus getCallStatus();
    int getDuration();
    String getRecordFile();
}
