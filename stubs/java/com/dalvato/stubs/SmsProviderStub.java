package com.dalvato.stubs;

/**
 * Stand-in for the Android SMS provider (authority sms, content://sms), which Robolectric does not
 * have. It keeps the messages in SQLite with the columns the app reads and writes (_id, thread_id,
 * address, person, date, read, subject, body) and their folder in "type": content://sms/inbox (1)
 * and content://sms/sent (2) list and insert into one folder, content://sms all of them;
 * a row is content://sms/&lt;id&gt; or content://sms/&lt;folder&gt;/&lt;id&gt;. Tests register it with
 * {@code Robolectric.setupContentProvider(SmsProviderStub.class, "sms")}.
 */
public class SmsProviderStub extends TableProviderStub {

    public SmsProviderStub() {
        super("sms", "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, read INTEGER NOT NULL DEFAULT 0, subject TEXT, body TEXT, type INTEGER");
    }

    @Override
    protected Integer folder(String a_Segment) {
        return "inbox".equals(a_Segment) ? Integer.valueOf(1) : "sent".equals(a_Segment) ? Integer.valueOf(2) : null;
    }
}
