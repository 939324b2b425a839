package com.dalvato.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.MobileBackup2.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provide static methods to manage contact photos.
 *
 */
public class ContactPhotoTools {

	private final static String TAG = "ContactPhotoTools - ";

	/**
	 * Small photos are scaled to exactly 60x60 whatever their aspect ratio, and without filtering.
	 */
	protected final static int PHOTO_SMALL_WIDTH = 60;
	protected final static int PHOTO_SMALL_HEIGHT = 60;

	public static Bitmap getDefaultPhotoManThumbnail(Context a_Context) {
		Bitmap res = null;

		final Resources r = a_Context.getResources();
		// Both default methods read the same raw resource, default_photo_man, so the large and small
		// defaults decode to the same image.
		final InputStream is = r.openRawResource(R.raw.default_photo_man);
		try {
			res = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}

		return res;
	}

	public static Bitmap getDefaultPhotoMan(Context a_Context) {
		Bitmap res = null;

		final Resources r = a_Context.getResources();
		final InputStream is = r.openRawResource(R.raw.default_photo_man);
		try {
			res = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}

		return res;
	}

	public static Bitmap getDefaultPhoto(Context a_Context, boolean a_Large) {
		return a_Large ? getDefaultPhotoMan(a_Context) : getDefaultPhotoManThumbnail(a_Context);
	}

	/**
	 * <b>Performance notice</b> : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactUri
	 * @param a_Large
	 * @param a_NullIfEmpty
	 * @return
	 */
	@Deprecated
	private static Bitmap loadPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large, boolean a_NullIfEmpty) {
		// Falls back to the default photo only when a_NullIfEmpty is false. Otherwise a contact
		// without a photo yields null.
		Bitmap photo = loadPhotoCustom(a_Context, a_ContactUri, a_Large);

		if (photo == null) {
			photo = a_NullIfEmpty ? null : ContactPhotoTools.getDefaultPhoto(a_Context, a_Large);
		}
		return photo;
	}

	/**
	 * <b>Performance notice</b> : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactHandle The handle to the contact.
	 * @param a_Large
	 * @param a_NullIfEmpty
	 * @return
	 */
	private static Bitmap loadPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large, boolean a_NullIfEmpty) {
		Bitmap photo = loadPhotoCustom(a_Context, a_ContactHandle, a_Large);

		if (photo == null) {
			photo = a_NullIfEmpty ? null : ContactPhotoTools.getDefaultPhoto(a_Context, a_Large);
		}
		return photo;
	}

	/**
	 * <b>Performance notice</b> : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactUri
	 * @param a_Large
	 * @return null if no photo for this contact or error occurs
	 */
	@Deprecated
	private static Bitmap loadPhotoCustom(Context a_Context, Uri a_ContactUri, boolean a_Large) {

		Bitmap photo = null;

		ContactAccess cAccess = ContactAccessFactory.create(a_Context);
		// The contact id is the URI's last path segment, for example ".../42" gives 42. A
		// non-numeric segment throws NumberFormatException.
		ContactHandle mContactHandle = ContactAccessFactory.create(Long.valueOf(a_ContactUri.getLastPathSegment()).longValue());

		// kind 256: photo
		ContactFieldsIterator cursor = cAccess.getFields(mContactHandle, 256L);

		if (cursor != null) {
			ContactField cField = cursor.next();

			// The scan stops at the first field of kind 256, or when next() yields null.
			while (cField != null && cField.Kind != 256) {
				cField = cursor.next();
			}

			try {
				if (cField != null && cField.Blob != null) {

					final InputStream is = new ByteArrayInputStream(cField.Blob);

					photo = BitmapFactory.decodeStream(is);

					if (photo != null && !a_Large) {
						photo = Bitmap.createScaledBitmap(photo, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
					}
				}
			} finally {
				cursor.close();
			}
		}

		return photo;
	}

	/**
	 * <b>Performance notice</b> : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactHandle The handle to the contact.
	 * @param a_Large
	 * @return null if no photo for this contact or error occurs
	 */
	private static Bitmap loadPhotoCustom(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large) {

		Bitmap photo = null;

		ContactAccess cAccess = ContactAccessFactory.create(a_Context);

		ContactFieldsIterator cursor = cAccess.getFields(a_ContactHandle, 256L);

		if (cursor != null) {
			ContactField cField = cursor.next();

			while (cField != null && cField.Kind != 256) {
				cField = cursor.next();
			}
			// An OutOfMemoryError while decoding or scaling leaves photo null. The Uri variant
			// above does not catch it. The cursor is closed in every case.
			try {
				if (cField != null && cField.Blob != null) {

					final InputStream is = new ByteArrayInputStream(cField.Blob);

					photo = BitmapFactory.decodeStream(is);

					if (photo != null && !a_Large) {
						photo = Bitmap.createScaledBitmap(photo, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
					}
				}
			} catch (OutOfMemoryError e) {
				if (AppConfig.DEBUG) {
					Log.d("MOBILEBACKUP", TAG + "OutOfMemoryError can not decode contact photo", e);
				}
			}finally {
				cursor.close();
			}
		}

		return photo;
	}

	/**
	 * Synchronized to avoid having concurrent loadPhoto()
	 * Performance notice : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactUri
	 * @param a_Large
	 * @param a_NullIfEmpty
	 * @return
	 */
	@Deprecated
	public static synchronized Bitmap getPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large, boolean a_NullIfEmpty) {
		return loadPhoto(a_Context, a_ContactUri, a_Large, a_NullIfEmpty);
	}

	/**
	 * Synchronized to avoid having concurrent loadPhoto()
	 * Performance notice : we recommend to avoid using this method on the main thread.
	 * 
	 * @param a_Context
	 * @param a_ContactHandle The handle to the contact.
	 * @param a_Large
	 * @param a_NullIfEmpty
	 * @return
	 */
	public static synchronized Bitmap getPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large, boolean a_NullIfEmpty) {
		return loadPhoto(a_Context, a_ContactHandle, a_Large, a_NullIfEmpty);
	}

	/**
	 * Writes data as the photo field of the contact's raw contact through nativeContacts, updating
	 * its first field of that kind.
	 */
	public static void setContactPhoto(Context a_Context, ContactAccess nativeContacts, long contactId, byte[] data) {
		ContactHandle mContactHandle = ContactAccessFactory.create(a_Context, contactId);
		ContactField contactField = new ContactField();
		contactField.Kind = 256;
		contactField.RawContactId = mContactHandle.RawContactId;
		contactField.Blob = data;
		nativeContacts.updateFirstField(contactField);
	}

	/**
	 * Get contact photo.
	 * 
	 * @param a_Context
	 * @param a_ContactAccess
	 * @param a_ContactId
	 * @return The photo as a byte array.
	 * @deprecated {@link #getContactPhotoAsByteArray(Context, ContactAccess, ContactHandle)}
	 */
	@Deprecated
	public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess, long a_ContactId) {
		ContactHandle contactHandle = ContactAccessFactory.create(a_Context, a_ContactId);
	
		return getContactPhotoAsByteArray(a_Context, a_ContactAccess, contactHandle);
	}

	/**
	 * Get contact photo.
	 * 
	 * @param a_Context
	 * @param a_ContactAccess
	 * @param a_ContactHandle
	 * @return The photo as a byte array.
	 */
	public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess, ContactHandle a_ContactHandle) {
		byte[] data = null;
		ContactField contactField = null;

		ContactFieldsIterator contactFieldsIterator = a_ContactAccess.getFields(a_ContactHandle, 256L);
		try {
			// Returns null when the contact has no photo field. Only the first photo field is
			// read, and the finally block still closes the iterator on that early return.
			if (contactFieldsIterator == null || !contactFieldsIterator.hasNext()) {
				return null;
			}

			contactField = contactFieldsIterator.next();
			data = contactField.Blob;
		} finally {
			if (contactFieldsIterator != null) {
				contactFieldsIterator.close();
			}
		}

		return data;
	}

	/**
	 * Get contact photo.
	 * 
	 * @param a_Context
	 * @param a_ContactAccess
	 * @param a_ContactId
	 * @return the photo or null if an error occurs.
	 * @deprecated {@link #getContactPhotoAsBitmap(Context, ContactAccess, ContactHandle)}
	 */
	@Deprecated
	public static Bitmap getContactPhotoAsBitmap(Context a_Context, ContactAccess a_ContactAccess, long a_ContactId) {
		final byte[] data = getContactPhotoAsByteArray(a_Context, a_ContactAccess, a_ContactId);

		return (data != null) ? ImageTools.retryDecodeByteArray(data, 0, data.length) : null;
	}

	/**
	 * Get contact photo.
	 * 
	 * @param a_Context
	 * @param a_ContactAccess
	 * @param a_ContactHandle
	 * @return the photo or null if an error occurs.
	 */
	public static Bitmap getContactPhotoAsBitmap(Context a_Context, ContactAccess a_ContactAccess, ContactHandle a_ContactHandle) {
		final byte[] data = getContactPhotoAsByteArray(a_Context, a_ContactAccess, a_ContactHandle);

		return (data != null) ? ImageTools.retryDecodeByteArray(data, 0, data.length) : null;
	}


	/**
	 * Returns null when no data exists for a_PhotoId. a_Options passes straight to the decoder, so
	 * for example inSampleSize 2 halves each dimension.
	 */
	public static Bitmap getContactPhotoAsBitmapFromPhotoId(ContactAccess a_ContactAccess, long a_PhotoId, BitmapFactory.Options a_Options) {
		Bitmap photoBm = null;
	
		byte[] photoData = a_ContactAccess.getPhotoData(a_PhotoId);
	
		if (photoData != null) {
			photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, a_Options);
		}
	
		return photoBm;
	}

}
