package com.dalvato.stubs;

/**
 * Stand-in for the Android call log provider (authority call_log, CallLog.Calls.CONTENT_URI =
 * content://call_log/calls), which Robolectric does not have. It keeps the calls in SQLite with the
 * columns the app reads: _id, number, date, duration, type (CallLog.Calls.INCOMING_TYPE, ...) and
 * new; a row is content://call_log/calls/&lt;id&gt;. Tests register it with
 * {@code Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY)}.
 */
public class CallLogProviderStub extends TableProviderStub {

    public CallLogProviderStub() {
        super("calls", "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, new INTEGER NOT NULL DEFAULT 1");
    }

    /** The call log has no folders: its type is the kind of call */
    @Override
    protected Integer folder(String a_Segment) {
        return null;
    }
}
