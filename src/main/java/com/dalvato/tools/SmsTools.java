package com.dalvato.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.MobileBackup2.R;

import java.util.ArrayList;

/**
 * This class provides methods to make easy the access to the transport messages list of the telephone
 *
 */
public class SmsTools {
	/**
	 * Prefix used in log messages
	 */
	private static final String TAG = "SMSTools ";
    /**
     * Intent sent when the message is sent.
     */
    private static final String SENT = "SMS_SENT";
    /**
     * Intent sent when the LAST part of a multipart message is sent.
     */
    private static final String SENT_LAST = "SMS_SENT_LAST";
    /**
     * Intent sent when the message is delivered.
     */
    private static final String DELIVERED =	"SMS_DELIVERED";
    /**
     * Intent sent when the LAST part of a multipart message is delivered.
     */
    private static final String DELIVERED_LAST = "SMS_DELIVERED_LAST";
    /**
     * Extra holding the id of the sendSMS call an intent belongs to.
     */
    private static final String EXTRA_SEND_ID = "send_id";
    /**
     * Counter giving each sendSMS call its own id.
     */
    private static int sSendCounter;

    /**
     * Type of sms that may have been sent from this phone or received from other phones
     */
    public static final int SMS_SENT = 1;
    /**
     * These are the values setAsRead and setAsUnRead write into the read column.
     */
    public static final int SMS_INBOX = 0;

    /**
     * The read state of messages from SMS_URI and SMS_INBOX_URI
     */
    public final static int SMS_UNREAD = 0;
    public final static int SMS_READ = 1;

	/**
	 * SMS Table URIs
	 */
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	/**
	 * MmsSms Table URIs
	 */
	public static final Uri MMS_SMS_BY_PHONE_URI = Uri
			.parse("content://mms-sms/messages/byphone/");
	public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms");

    /**
     * Projections that provide information about types.
     */
    public static final String[] PROJECTIONS 
            =  new String[] { "_id", // ID_COL 0
                            "person", // PERSON_COL 1
                            "address", // PHONE_COL 2
                            "date", // DATE_COL 3
                            "read", //READ_COL 4
                            "subject", //SUBJECT_COL 5
                            "body", // BODY_COL 6
                            };

    /**
     * Projections for PERSON only.
     */
    private static final String[] PERSON_PROJECTIONS = new String[] 
            { "_id", // ID_COL 0
              "person", // PERSON_COL 1
            };

    /**
     * Projections for ID only.
     */
    private static final String[] MIN_PROJECTIONS = new String[] 
            { 
              "_id", // ID_COL 0
            };

    /**
     * Projections for ThreadId 
     */
    protected static final String[] THREAD_PROJECTIONS = new String[] { 
        "thread_id",
    };
    /**
     * The id column index in the projections array
     */
    public static final int ID_COLUMN_INDEX = 0;

    /**
     * The person id column index in the projections array
     */
    public static final int PERSON_COLUMN_INDEX = 1;

    /**
     * The phone column index in the projections array
     */
    public static final int PHONE_COLUMN_INDEX = 2;

    /**
     * The date column index in the projections array
     */
    public static final int DATE_COLUMN_INDEX = 3;

    /**
     * The read column index in the projections array
     */
    public static final int READ_COLUMN_INDEX = 4;

    /**
     * The subject column index in the projections array
     */
    public static final int SUBJECT_COLUMN_INDEX = 5;

    /**
     * The body column index in the projections array
     */
    public static final int BODY_COLUMN_INDEX = 6;

	/**
	 * Column name used in SMSs table
	 */
	public static final String ADDRESS = "address";

	/**
	 * These column names match the entries of PROJECTIONS, whose order must stay in line with the
	 * *_COLUMN_INDEX constants.
	 */
	public static final String PERSON_ID = "person";

	public static final String DATE = "date";

	public static final String SUBJECT = "subject";

	public static final String BODY = "body";

	public static final String READ = "read";

	public static final String THREAD_ID = "thread_id";
	
	/**
	 * Receiver for the send result of one message, built per sendSMS call for both SENT and
	 * SENT_LAST. Only a successful SENT_LAST reports the message as sent. A failure on any part
	 * reports it unsent, and the receiver removes itself once SENT_LAST arrives, whatever its
	 * result; a failed SENT_LAST also removes the message's delivery receiver.
	 */
	public static class SentMessageReceiver extends BroadcastReceiver { 
	    private boolean mIsRegistered;
	    private long mMessageId;
	    private boolean mEnableStatusToastMessage;
	    
	    private int mSendId;
	    private DeliveredMessageReceiver mDeliveredReceiver;
	    public SentMessageReceiver (long a_MessageId, boolean a_EnableStatusToastMessage) {
	        mMessageId = a_MessageId;
	        mEnableStatusToastMessage = a_EnableStatusToastMessage;
	    }
	    
	    public void setRegistered (boolean a_IsRegistered) {
	        mIsRegistered = a_IsRegistered;
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) { 
	        if (intent.getIntExtra(EXTRA_SEND_ID, -1) != mSendId) {
	            return;
	        }
	        switch (getResultCode()) { 
	            
	            // A RESULT_OK on a plain SENT part changes nothing. A message id of -1 skips the
	            // status update and the toast.
	            case Activity.RESULT_OK: 
	            if (intent.getAction().equals(SENT_LAST)){
	                // only the last part of the message updates the event
	                if(mMessageId != -1) {
	                	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"sendSMS onReceive SMS has been sent" + mMessageId);
	                	if (mEnableStatusToastMessage) {
	                		Toast.makeText(context, context.getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
	                	}
	                	// set the event status as sent
	                	setAsMessageSent(mMessageId, context);
	                }
	            }
	            break; 
	            
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"RESULT_ERROR_GENERIC_FAILURE " + mMessageId);
	            	setAsMessageUnSent(mMessageId, context, 0);
	            	if (mEnableStatusToastMessage) {
	            		Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
	            	}
	                break; 
	                
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
	            	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"RESULT_ERROR_RADIO_OFF " + mMessageId);
	            	setAsMessageUnSent(mMessageId, context, 0);
	            	if (mEnableStatusToastMessage) {
	            		Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
	            	}
	                break; 
	                
	            case SmsManager.RESULT_ERROR_NULL_PDU:
	            	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"RESULT_ERROR_NULL_PDU " + mMessageId);
	            	setAsMessageUnSent(mMessageId, context, 0);
	            	
	            	if (mEnableStatusToastMessage) {
	            		Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
	            	}
	                break; 
	                
	            case SmsManager.RESULT_ERROR_NO_SERVICE:
	            	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"RESULT_ERROR_NO_SERVICE " + mMessageId);
	            	// No service passes status 7, while the other failures pass 0. TEvent decides
	            	// what the value means.
	            	setAsMessageUnSent(mMessageId, context, 7);
	            	if (mEnableStatusToastMessage) {
	            		Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
	            	}
	                break; 
	        } 

	        // when the last intent received... unregister the broadcast receiver
	        if (intent.getAction().equals(SENT_LAST) && mIsRegistered ) {
	            // This runs after the switch for every result code, so a failing last part still
	            // unregisters the receiver.
	            if (getResultCode() != Activity.RESULT_OK && mDeliveredReceiver != null
	                    && mDeliveredReceiver.mIsRegistered) {
	                context.unregisterReceiver(mDeliveredReceiver);
	                mDeliveredReceiver.mIsRegistered = false;
	            }
	            context.unregisterReceiver(this);  
	            mIsRegistered = false; 
	        }
	    } 
	}
    
	/**
	 * Receiver for the delivery reports of one message. A successful DELIVERED_LAST sets the event
	 * status directly through TEvent rather than through setAsMessageSent. A cancelled report on
	 * any part marks it unsent.
	 */
	public static class DeliveredMessageReceiver extends BroadcastReceiver { 
	    private boolean mIsRegistered;
	    private long mMessageId;
	    private boolean mEnableStatusToastMessage;
	    
	    private int mSendId;
	    public DeliveredMessageReceiver (long a_MessageId, boolean a_EnableStatusToastMessage) {
	        mMessageId = a_MessageId;
	        mEnableStatusToastMessage = a_EnableStatusToastMessage;
	    }
	    
	    public void setRegistered (boolean a_IsRegistered) {
	        mIsRegistered = a_IsRegistered;
	    }
	    
	    @Override 
	    public void onReceive(Context context, Intent intent) { 
	        if (intent.getIntExtra(EXTRA_SEND_ID, -1) != mSendId) {
	            return;
	        }
	        switch (getResultCode()) { 
	            
	            case Activity.RESULT_OK: 
	                // only the last part of the message updates the event
	                if(mMessageId != -1 && intent.getAction().equals(SmsTools.DELIVERED_LAST)) {
	                	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"sendSMS onReceive SMS has been delivered" + mMessageId);
	                	if (mEnableStatusToastMessage) {
	                		Toast.makeText(context, context.getResources().getString(R.string.message_delivered), Toast.LENGTH_SHORT).show();
	                	}
	                	// We just update status to delivered
	                	TEvent.setStatus(context, mMessageId, 9);
	                }
	                break; 
	            case Activity.RESULT_CANCELED :
	            	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"sendSMS onReceive SMS has NOT been delivered" + mMessageId);
	            	setAsMessageUnSent(mMessageId, context, 0);
	            	if (mEnableStatusToastMessage) {
	            		Toast.makeText(context, context.getResources().getString(R.string.message_unsent), Toast.LENGTH_SHORT).show();
	            	}
	            	break;
	            // These codes leave the event status untouched on the delivery side. Only
	            // RESULT_CANCELED marks unsent.
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
	                break; 
	            case SmsManager.RESULT_ERROR_NULL_PDU:
	                break; 
	        } 
	        
	        // when the last intent received... unregister the broadcast receiver
	        if (intent.getAction().equals(DELIVERED_LAST) && mIsRegistered ) {
	            // This unregisters on DELIVERED_LAST whatever its result code, guarded by
	            // mIsRegistered so it happens once.
	            context.unregisterReceiver(this);
	            mIsRegistered = false; 
	        }
	    } 
	} 
	
    /**
     * Get a Cursor on the sms inbox entries sent from the given phone number (all columns).
     * @param a_Context the context to use
     * @param a_Number the phone number. 
     *                 The number must be without spaces or dots. 
     * @return a Cursor
     *
     */
    public static Cursor search (Context a_Context, String a_Number) {
        // The null projection returns every column in provider order, so the *_COLUMN_INDEX
        // constants do not apply. Use getColumnIndex instead.
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                                       null,
                                       "address=?",
                                       new String[] {a_Number},
                                       null);
    }

    /**
     * Return the whole sms inbox list of the telephone, newest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @return a Cursor
     *
     */
    public static Cursor inbox (Context a_Context) {
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                    PROJECTIONS,
                                                    null,
                                                    null,
                                                    DATE + " DESC");
    }

    /**
     * Return sms from inbox (only) associated to a personId, newest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_PersonId the person id
     * @return a Cursor
     *
     */
    public static Cursor searchInboxByContactId (Context a_Context, long a_PersonId) {
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                    PROJECTIONS,
                                                    PERSON_ID + "=?",
                                                    new String[] { Long.toString(a_PersonId)},
                                                    DATE + " DESC");
    }

    /**
     * Return sms from inbox (only) associated to a set of phone numbers, newest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_Numbers the phone numbers. 
     *                 The number must be without spaces or dots. 
     * @return a Cursor
     *
     */
    public static Cursor searchInboxByPhones (Context a_Context, String[] a_Numbers) {
        // The same array builds the placeholders and supplies the arguments, so their counts
        // always match. A null array gives a null selection and returns the whole inbox.
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                    PROJECTIONS,
                                                    createWhere(ADDRESS, a_Numbers, false),
                                                    a_Numbers,
                                                    DATE + " DESC");
    }

    /**
     * Return unread sms from inbox (only) received after the given date.<p>
     * 
     * The cursor holds the "_id" and "person" columns (PERSON_COLUMN_INDEX for the person).
     * 
     * @param a_Context the context to use
     * @param a_Date the date after which messages are returned
     * @return a Cursor
     *
     */
    public static Cursor searchInboxUnreadByDate (Context a_Context, long a_Date) {
        // PERSON_PROJECTIONS holds only _id and person, so only ID_COLUMN_INDEX and
        // PERSON_COLUMN_INDEX are valid on this cursor.
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                    PERSON_PROJECTIONS,
                                                    "read=0 and date>?",
                                                    new String[] { Long.toString(a_Date)},
                                                    null);
    }

    /**
     * Return the Number of unread sms from inbox (only) associated to a personId.
     * 
     * @param a_Context the context to use
     * @param a_ContactId the person id
     * @return the number of unread messages
     *
     */
    public static int countInboxUnreadByContactId (Context a_Context, long a_ContactId) {
        int count = 0;
        // Only _id is fetched because only the row count is used. A null cursor counts as 0.
        Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                             MIN_PROJECTIONS,
                                                             "read=0 and person=?",
                                                             new String[] { Long.toString(a_ContactId)},
                                                             null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Return the Number of sms from inbox associated to a personId.
     * 
     * @param a_Context the context to use
     * @param a_ContactId the person id
     * @return the number of messages
     *
     */
    public static int countInboxByContactId (Context a_Context, long a_ContactId) {
        int count = 0;
        // Only _id is fetched because only the row count is used. A null cursor counts as 0.
        Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI,
                                                             MIN_PROJECTIONS,
                                                             "person=?",
                                                             new String[] { Long.toString(a_ContactId)},
                                                             null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
	
    /**
     * Return sent sms (only) associated to a set of phone numbers.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_Numbers the phone numbers. 
     *                 The number must be without spaces or dots. 
     * @return a Cursor
     *
     */
    public static Cursor searchSentByPhones (Context a_Context, String[] a_Numbers) {
        return a_Context.getContentResolver().query(SMS_SENT_URI,
                                                    PROJECTIONS,
                                                    createWhere(ADDRESS, a_Numbers, false),
                                                    a_Numbers,
                                                    null);
    }

    /**
     * Return the whole sms sent list of the telephone.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @return a Cursor
     *
     */
    public static Cursor sent (Context a_Context) {
        return a_Context.getContentResolver().query(SMS_SENT_URI,
                                                    PROJECTIONS,
                                                    null,
                                                    null,
                                                    null);
    }

    /**
     * Return the Number of sent sms (only) associated to a set of phones numbers.
     * 
     * @param a_Context the context to use
     * @param a_Numbers the phone numbers. 
     *                  The number must be without spaces or dots. 
     * @return the number of messages
     *
     */
    public static int countSentByPhones (Context a_Context, String[] a_Numbers) {
        int count = 0;
        // A null number array gives a null selection, so every sent message is counted. A null
        // cursor counts as 0.
        Cursor cursor = a_Context.getContentResolver().query(SMS_SENT_URI,
                                                             MIN_PROJECTIONS,
                                                             createWhere(ADDRESS, a_Numbers, false),
                                                             a_Numbers,
                                                             null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * this method returns the thread_id associated to a phone number.
     * 
     * @param a_Context the context to use
     * @param a_Number the phone number
     * @return the thread id, or -1 if none was found
     * 
     */
    public static long getThreadId (Context a_Context, String a_Number) {
    	long threadId = -1;
    	// The number becomes the last path segment of the byphone URI. The result is -1 unless the
    	// query yields at least one row.
    	Uri uri =  Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, a_Number);
    	Cursor cursor = a_Context.getContentResolver().query(uri,
    						THREAD_PROJECTIONS,
    						null,
    						null,
    						null);
    	if (cursor != null) {
    		if(cursor.moveToFirst())
    			threadId = cursor.getLong(0);
    		cursor.close();
    	}
    	return threadId;
    }
    
    /**
     * This method gives you the id of an inbox message which has the specified thread id 
     * @param a_Context the context to use
     * @param a_ThreadId the threadId associated to your phone number. 
     * @return the message Id or -1 
     */
    public static long getExId (Context a_Context, long a_ThreadId) {
    	Long id = (long) -1;
    	// Without a sort order, the first matching row is whichever the provider returns first.
    	// The result is -1 when nothing matches or the query returns null.
    	Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI,
					                            		MIN_PROJECTIONS,
					                            		"thread_id = " + a_ThreadId,
					                            		null,
					                            		null);
    	if (cursor != null) {
    		if(cursor.moveToFirst())
    			id = cursor.getLong(0);
    		cursor.close();
    	}
    	return id;
    }
    
    /**
     * This method sets the indicated sms into read status 
     * @param a_Context the context to use
     * @param a_Message_id the Message Id to mark as read. 
     * @return the number of messages which have been changed
     */
    public static int setAsRead (Context a_Context, long a_Message_id) {
    	int result = 0;
    	// A non-positive id or a null context returns 0 without touching the provider.
    	if (a_Message_id > 0 && a_Context != null) {
	        ContentValues values = new ContentValues(1);
	        values.put(READ, 1);
	        
	        // The row URI sits under the inbox, so a message id from the sent table matches no row
	        // and 0 comes back.
	        Uri messageUri = Uri.withAppendedPath(SmsTools.SMS_INBOX_URI,
	                                             String.valueOf(a_Message_id));
	        // Any exception from the update is reported as 0, the same result as no matching row.
	        try {
	            result =  a_Context.getContentResolver().update(messageUri, values, null, null);
	        } catch (Exception ex) {
	        	result = 0;
	        }
    	}
        return result;    	
    }

    /**
     * This method sets the indicated sms into unread status 
     * @param a_Context the context to use
     * @param a_Message_id the Message Id to mark as unread. 
     * @return the number of messages which have been changed
     */
    public static int setAsUnRead (Context a_Context, long a_Message_id) {
    	int result = 0;
    	// A non-positive id or a null context returns 0 without touching the provider.
    	if (a_Message_id > 0 && a_Context != null) {
	        ContentValues values = new ContentValues(1);
	        values.put(READ, 0);
	        
	        Uri messageUri = Uri.withAppendedPath(SmsTools.SMS_INBOX_URI,
	                                             String.valueOf(a_Message_id));
	        // Any exception from the update is reported as 0, the same result as no matching row.
	        try {
	            result = a_Context.getContentResolver().update(messageUri, values, null, null);
	        } catch (Exception ex) {
	        	result = 0;
	        }
    	}
        return result;    	
    }
    /**
     * Return inbox sms received after the given date, oldest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_Date the reference date
     * @return a Cursor
     *
     */
    public static Cursor searchInboxByDate (Context a_Context, long a_Date) {
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                PROJECTIONS,
                "date>?",
                new String[] { Long.toString(a_Date)},
                DATE + " ASC");
    }

    /**
     * Return inbox sms received after (or, if a_Older, at or before) the given date, oldest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_Date the reference date
     * @param a_Older true to get the messages at or before the date
     * @return a Cursor
     *
     */
    public static Cursor searchInboxByDate (Context a_Context, long a_Date, boolean a_Older) {
        // The two branches split at a_Date, date > a_Date versus date <= a_Date. Two calls with
        // the same date and opposite flags together cover each inbox message exactly once.
        String selection = null;
        if (!a_Older) {
            selection = "date>?";
        } else {
            selection = "date<=?";
        }
        return a_Context.getContentResolver().query(SMS_INBOX_URI,
                PROJECTIONS,
                selection,
                new String[] { Long.toString(a_Date)},
                DATE + " ASC");
    }
    
    /**
     * Return sent sms after the given date, oldest first.<p>
     * To parse this cursor, the calling class just have to use associated static 
     * projections, such as ID_COLUMN_INDEX, PHONE_COLUMN_INDEX and so on...
     * 
     * @param a_Context the context to use
     * @param a_Date the reference date
     * @return a Cursor
     *
     */
	public static Cursor searchSentByDate (Context a_Context, long a_Date) {
        return a_Context.getContentResolver().query(SMS_SENT_URI,
                                                    PROJECTIONS,
                                                    "date>?",
                                                    new String[] { Long.toString(a_Date)},
                                                    DATE + " ASC");
    }

	public static Cursor searchSentByDate (Context a_Context, long a_Date, boolean a_Older) {
        // Same split as searchInboxByDate, applied to the sent table: newer than a_Date, or at or
        // before it, oldest first.
        String selection = null;
		if (!a_Older) {
			selection = "date>?";
		} else {
			selection = "date<=?";
		}
        return a_Context.getContentResolver().query(SMS_SENT_URI,
                                                    PROJECTIONS,
                                                    selection,
                                                    new String[] { Long.toString(a_Date)},
                                                    DATE + " ASC");
	}
	
	/**
	 * Adds a read message with the given address and body, dated now, to the sent SMS table.
	 * @param a_Context the context to use
	 * @param address the phone number
	 * @param body the message to save
	 * @return the uri of the added message
	 */
	public static Uri putSMSIntoSent (Context a_Context,
			String address,
			String body) {
		ContentValues values = new ContentValues(4);
		values.put(ADDRESS, address);
		// The date is stored in wall-clock milliseconds, so the dates given to the date queries
		// must use the same unit.
		values.put(DATE, System.currentTimeMillis());
		values.put(READ, "1");
		values.put(BODY, body);
		System.out.println(values.size());
		return a_Context.getContentResolver().insert(SMS_SENT_URI,
				values);
	}
	

    /**
     * Helper to create a where clause for query methods.<br>
     * Parameters list size will be equals to "where" " or " separated element count.<br>
     * ie, for 5 values and the column "cname":<br>
     *       "cname=? or cname=? or cname=? or cname=? or cname=?"<br>
     * 
     * @param a_ColumnName the name of the column to use in the "where" statement
     * @param a_Phones values to compare with (used to count how many elements to compare)
     * @param a_Like set to true to use a "LIKE" comparison instead of "="
     *
     * @return a where clause, or null if a_Phones is null
     */
    public static String createWhere (String a_ColumnName, String[] a_Phones, boolean a_Like) {
        String result = null;
        if (a_Phones != null) {
            final String or = " or ";
            final String equal = "=";
            final String like = " LIKE ";
            int count = 0;
            // create big enough string buffer
            for (int i = 0; i < a_Phones.length; i++) {
                if (i > 0) {
                    count += or.length();
                }
                if (a_Like) {
                    count += a_ColumnName.length() + like.length() + 1;
                } else {
                    count += a_ColumnName.length() + equal.length() + 1;
                }
            }
            StringBuilder temp = new StringBuilder(count);
            // The builder emits exactly one '?' per array entry, so callers can pass the same
            // array as selection arguments. A zero-length array gives an empty string, not null.
            for (int i = 0; i < a_Phones.length; i++) {
                if (i > 0) {
                    temp.append(or);
                }
                temp.append(a_ColumnName);
                if (a_Like) {
                    // With LIKE the values are bound unchanged, so any wildcard has to be inside
                    // the values themselves.
                    temp.append(like);
                } else {
                    temp.append(equal);
                }
                temp.append('?');
            }
            result = temp.toString();
        }
        return result;
    }
    
    /**
     * Set a message status as sent.
     * @param a_MessageId the message id to set as sent
     * @param a_Context the context to use
     */
    public static void setAsMessageSent (long a_MessageId, Context a_Context) {
    	// The status change itself is made by TEvent. This method only logs the id first.
    	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"setAsMessageSent a_MessageId" + a_MessageId);
		TEvent.setAsSent(a_Context, a_MessageId);
    }

    /**
     * Set a message status as unsent.
     * @param a_MessageId the message id to set as unsent
     * @param a_Context the context to use
     * @param a_Status The type of error
     */
    public static void setAsMessageUnSent (long a_MessageId, Context a_Context, int a_Status) {
    	// a_Status is passed through unchanged to TEvent.
    	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"setAsMessageUnSent a_MessageId" + a_MessageId);
    	TEvent.setAsUnSent(a_Context, a_MessageId, a_Status);
    }

    /**
     * Send a message through SMS
     * @param phoneNumber the phone number to send the message to
     * @param message the message to send
     * @param a_MessageId the message id ref in DB to manage the sent status
     * @param a_Context the context to use
     * @param enableStatusToastMessage if true, The status of the SMS sent/unsent will be prompted
     * @param a_SMSManager the SMSManager to use.
     */
    public static void sendSMS (String phoneNumber, String message, long a_MessageId, Context a_Context, boolean enableStatusToastMessage, SmsManager a_SMSManager) {

    	// An empty or null number marks the event unsent with status 0 and returns before any
    	// receiver is registered or intent is created. Nothing is left to unregister.
    	if (TextUtils.isEmpty(phoneNumber)) {
    		SmsTools.setAsMessageUnSent(a_MessageId, a_Context, 0);
       		return;
    	}
       	
        // All four PendingIntents carry this send's own request code and id, and differ by
        // action. The different actions keep them distinct, so a *_LAST intent never folds into
        // the plain one.
        int sendId = ++sSendCounter;
        PendingIntent sentPI = PendingIntent.getBroadcast(a_Context, sendId,
                new Intent(SmsTools.SENT).putExtra(EXTRA_SEND_ID, sendId), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent sentLastPI = PendingIntent.getBroadcast(a_Context, sendId,
                new Intent(SmsTools.SENT_LAST).putExtra(EXTRA_SEND_ID, sendId), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(a_Context, sendId,
                new Intent(SmsTools.DELIVERED).putExtra(EXTRA_SEND_ID, sendId), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredLastPI = PendingIntent.getBroadcast(a_Context, sendId,
                new Intent(SmsTools.DELIVERED_LAST).putExtra(EXTRA_SEND_ID, sendId), PendingIntent.FLAG_UPDATE_CURRENT);

        //---when the SMS has been sent---
        SentMessageReceiver sentBR = new SentMessageReceiver(a_MessageId, enableStatusToastMessage);
        sentBR.mSendId = sendId;
        // Both receivers are registered before anything is handed to the SmsManager, so no result
        // broadcast for this send arrives before its listener exists.
        IntentFilter intentFilter =  new IntentFilter(SmsTools.SENT);
        intentFilter.addAction(SmsTools.SENT_LAST);
        a_Context.registerReceiver(sentBR, intentFilter);	        
        // The flag lets onReceive unregister only while registered. A second unregisterReceiver on
        // the same receiver would throw IllegalArgumentException.
        sentBR.setRegistered(true);
        
        //---when the SMS has been delivered---
        DeliveredMessageReceiver deliveredBR = new DeliveredMessageReceiver(a_MessageId, enableStatusToastMessage);
        deliveredBR.mSendId = sendId;
        sentBR.mDeliveredReceiver = deliveredBR;
        IntentFilter intentFilter1 =  new IntentFilter(SmsTools.DELIVERED);
        intentFilter1.addAction(SmsTools.DELIVERED_LAST);
        a_Context.registerReceiver(deliveredBR, intentFilter1);
        deliveredBR.setRegistered(true);    	        

        ArrayList<String> messageList = a_SMSManager.divideMessage(message); 
        int smsCount = messageList.size();
        /*
         * Multipart Message management 
         * By default counter is the Android one
         */
        if (smsCount > 1) {
            ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();
            
            // Every part but the last gets the plain SENT and DELIVERED intents, and the last part
            // gets the *_LAST ones, so each receiver updates the status and unregisters once per
            // message. For 3 parts the sent list is [SENT, SENT, SENT_LAST], with one entry per
            // part as sendMultipartTextMessage expects.
            for (int i = 0; i < smsCount - 1; i++) {
                sentPIList.add(sentPI);
                deliveredPIList.add(deliveredPI);
            }
            sentPIList.add(sentLastPI);
            deliveredPIList.add(deliveredLastPI);
            
            a_SMSManager.sendMultipartTextMessage(phoneNumber, null, messageList, sentPIList, deliveredPIList);
        } else {           
            // A single-part message goes straight to the *_LAST intents, so that one result both
            // updates the status and unregisters the receivers.
            a_SMSManager.sendTextMessage(phoneNumber, null, message, sentLastPI, deliveredLastPI);
        }
    }
}
