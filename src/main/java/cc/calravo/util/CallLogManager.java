/*
 * Builds a list of call-log groups from the call logs in the database, merging consecutive entries
 * that share number, date, direction and call type and have compatible call states. getCallLogs
 * runs the grouping and stores the result, and getLogGroup returns it, so getCallLogs must be
 * called first or getLogGroup returns null. addNewGroup starts each group from one log entry and
 * looks up a display name for its number.
 */
package cc.calravo.util;

import android.content.Context;
import android.text.TextUtils;

import cc.calravo.R;
import cc.calravo.bean.CallLog;
import cc.calravo.bean.LogGroup;
import cc.calravo.db.DalveRixDataBase;

import java.util.ArrayList;
import java.util.List;

public class CallLogManager {
    /**
     * Rebuilt from scratch on each processData call; groups are inserted at index 0, so they end
     * up in the reverse of the order the database returned.
     */
    private List<LogGroup> callGroups;
    public Context context;

    /**
     * State codes compared against CallLog.getState(); ABORT entries join CONNECT groups.
     */
    private final int ABORT = 2;
    private final int CONNECT = 1;
    private final int DISCONNECT = 0;

    public CallLogManager(Context context) {
        this.context = context;
    }

    private List<CallLog> getCallLog() {
        return DalveRixDataBase.getDalveRixDataBase().queryCallLogs(context.getContentResolver());
    }

    public List<LogGroup> getLogGroup() {
        return callGroups;
    }

    /**
     * An empty query result leaves an empty list; a single entry yields one group and the loop
     * ends at the bounds check.
     */
    private void processData() {
        callGroups = new ArrayList<LogGroup>();
        List<CallLog> calllogs = getCallLog();
        CallLog curLog, nextLog;
        int size = calllogs.size();
        LogGroup group = null;
        // Each pass compares entry i+1 against the current group, which always holds entry i or an
        // earlier match, so entry 0 is only used to seed the first group.
        for (int i = 0; i < size; i++) {
            if (group == null) {
                curLog = calllogs.get(i);
                group = addNewGroup(curLog);
                callGroups.add(0, group);
            }

            if (i + 1 >= size)
                break;

            nextLog = calllogs.get(i + 1);
            // Any mismatch in number, date, direction or type starts a new group at the else
            // branch below.
            if (group.number.equals(nextLog.number)
                    && group.date.equals(nextLog.date)
                    && group.direction.equals(nextLog.direction)
                    && group.type.equals(nextLog.callType)) {
                Debug.i("CALLLOG", "nextLog.number=" + nextLog.number
                        + " nextLog.callType=" + nextLog.callType
                        + " nextLog.direction=" + nextLog.direction);
                // The duration text is replaced before the entry may be appended, so cancelled and
                // failed calls show a label instead of a duration.
                if (nextLog.getState() == ABORT)
                    nextLog.duration = context.getResources().getString(R.string.call_cancel);
                if (nextLog.getState() == CallLog.CALL_FIALED)// failed
                    nextLog.duration = context.getResources().getString(R.string.call_failed);

                // connect, cancel
                if (group.status == CONNECT) {
                    Debug.i("CALLLOG", "nextLog.number=" + nextLog.number
                            + " nextLog.callType=" + nextLog.callType
                            + " nextLog.direction=" + nextLog.direction);
                    // Example: the states CONNECT, ABORT, DISCONNECT with matching keys give one
                    // group holding two entries, then a new group for the DISCONNECT entry.
                    if (nextLog.getState() != ABORT && nextLog.getState() != CONNECT) {
                        group = addNewGroup(nextLog);
                        callGroups.add(0, group);
                        continue;
                    }
                } else if (group.status == CallLog.CALL_FIALED) {
                    // failed
                    if (nextLog.getState() != CallLog.CALL_FIALED) {
                        group = addNewGroup(nextLog);
                        callGroups.add(0, group);
                        continue;
                    }
                } else if (nextLog.getState() != group.status) {
                    group = addNewGroup(nextLog);
                    callGroups.add(0, group);
                    continue;
                }

                // a group holds at most 10 entries
                if (group.times.size() >= 10) {
                    // The eleventh matching entry opens a fresh group, which addNewGroup seeds
                    // with that entry, so it is not lost.
                    group = addNewGroup(nextLog);
                    callGroups.add(0, group);
                } else {
                    group.times.add(nextLog.time);
                    group.durations.add(nextLog.duration);
                    group.ids.add(nextLog.id);
                }
            } else {
                group = addNewGroup(nextLog);
                callGroups.add(0, group);
            }
        }

    }

    public void getCallLogs() {
        processData();
    }

    /**
     * Returns a group holding exactly one entry; ABORT is stored as CONNECT status so later
     * connected or cancelled calls can merge into it.
     */
    private LogGroup addNewGroup(CallLog log) {
        LogGroup group = new LogGroup();
        group.number = log.number;
        group.direction = log.direction;
        group.date = log.date;
        group.type = log.callType;

        int state = log.getState();

        if (state == ABORT) {
            // a cancelled call is grouped with connected ones
            group.status = CONNECT;
            group.ids.add(log.id);
            group.times.add(log.time);
            group.durations.add(context.getResources().getString(R.string.call_cancel));
        } else if (state == CallLog.CALL_FIALED) {
            group.status = CallLog.CALL_FIALED;
            group.ids.add(log.id);
            group.times.add(log.time);
            group.durations.add(context.getResources().getString(R.string.call_failed));
        } else {
            group.status = state;
            group.ids.add(log.id);
            group.times.add(log.time);
            group.durations.add(log.duration);
        }
        // Falls back to the raw number when no contact name is found or it is empty.
        String name = DalveRixDataBase.getDalveRixDataBase().queryFriendNameByNumber(context.getContentResolver(), group.number);
        if (TextUtils.isEmpty(name))
            group.name = group.number;
        else
            group.name = name;
        return group;
    }

}
