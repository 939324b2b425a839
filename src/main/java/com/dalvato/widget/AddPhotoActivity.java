/*
 * Shows a small list dialog of image sources and returns the chosen image to the caller as an
 * activity result. Tapping a row starts the matching picker, camera or avatar activity under its
 * own request code. onActivityResult then turns each reply into one of the SELECT_PHOTO_* result
 * codes, carrying either a bitmap bounded by 160 by 160 in EXTRA_BITMAP or, for avatars, the
 * picker's own Intent. The flags mWithAvatar and mCrop are read once in onCreate and decide
 * whether the avatar row is offered and whether images pass through ImageCroppingActivity first.
 * The camera and crop steps share one temporary file in the app's files directory, which is
 * recreated empty before each use. A cancel at any step ends with RESULT_CANCELED.
 */
package com.dalvato.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AddPhotoActivity extends ListActivity {

	private static final String TAG = AddPhotoActivity.class.getSimpleName() + " - ";

	public static final String	EXTRA_WITH_AVATAR	= "EXTRA_WITH_AVATAR";
	public static final String	EXTRA_CROP			= "EXTRA_CROP";
	public static final String	EXTRA_AVATAR_ID		= "EXTRA_AVATAR_ID";
	public static final String	EXTRA_BITMAP		= "EXTRA_BITMAP";
	/**
	 * Bounding box for returned bitmaps; the width is also handed to the cropper.
	 */
	private static final int	RESIZE_WIDTH		= 160;
	private static final int	RESIZE_HEIGHT		= 160;
	/**
	 * Implicit action for the avatar picker: this class's full name plus ".PICK_AVATAR".
	 */
	public static final String	ACTION_PICK_AVATAR	= AddPhotoActivity.class.getName() + ".PICK_AVATAR";

	/** Image choosen from avatar from device */
	public static final int		SELECT_PHOTO_AVATAR	= 1;
	/** Image choosen from local pictures */
	public static final int		SELECT_PHOTO_LOCAL	= 2;

	/**
	 * Result code used when no bitmap could be produced. Like the other SELECT_PHOTO_* codes, it
	 * differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell them apart.
	 */
	public static final int		SELECT_PHOTO_ERROR	= 3;

	/**
	 * Request codes that route replies in onActivityResult; they must stay distinct.
	 */
	private static final int	REQUEST_PICK_PHOTO	= 0;

	private static final int	REQUEST_TAKE_PICTURE	= 1;

	private static final int	REQUEST_CROP_IMAGE		= 2;
	private static final int	REQUEST_PICK_AVATAR		= 3;

	private boolean				mWithAvatar;
	private boolean				mCrop;

	/**
	 * One name shared by the camera output, the cropper output and the decode that follows.
	 */
	private static final String	TEMP_FILE_NAME	= "temp_picture.jpg";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_list_dialog);

		mWithAvatar = getIntent().getBooleanExtra(EXTRA_WITH_AVATAR, false);
		// Cropping is on unless the caller passes false.
		mCrop = getIntent().getBooleanExtra(EXTRA_CROP, true);

		BSelectModeAdapter adapter = new BSelectModeAdapter();
		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Built from the fixed name on every callback, so it is the same file that doTakePicture
		// and doCropImage used.
		File file = getFileStreamPath(TEMP_FILE_NAME);
		switch (requestCode) {
			case REQUEST_PICK_PHOTO:
				if (resultCode != RESULT_OK) {
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				// On RESULT_OK the picker's Intent must be non-null and carry the image URI.
				Uri imageUri = data.getData();

				if (mCrop) {
					// Deleting and then recreating the file gives the cropper an empty target that
					// already exists. An IOException here surfaces as an uncaught AssertionError.
					deleteFile(TEMP_FILE_NAME);

					try {
						openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE).close();
					}
					catch (IOException e) {
						throw new AssertionError(e);
					}

					doCropImage(imageUri, file);
				}
				else {
					Bitmap bitmap;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Each dimension is halved, so a 1000 by 800 image decodes to 500 by 400 and
					// still goes through the resize below.
					options.inSampleSize = 2;// decode at half size

					try {
						InputStream in = getContentResolver().openInputStream(imageUri);
						try {
							bitmap = BitmapFactory.decodeStream(in, null, options);
						}
						finally {
							// Closing in finally releases the stream even if decoding throws.
							in.close();
						}
						// decodeStream returns null for data it cannot decode.
						if (bitmap == null) {
							setResult(SELECT_PHOTO_ERROR, new Intent());
							finish();
							break;
						}
						if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "image dimensions: width=" + options.outWidth + " height="
								+ options.outHeight);

						// With inSampleSize set, outWidth and outHeight hold the sampled size,
						// which matches the decoded bitmap.
						if (options.outWidth > RESIZE_WIDTH || options.outHeight > RESIZE_HEIGHT) {
							// Recycle bitmap to free memory
							Bitmap scaled = ImageTools.scaleDown(bitmap, RESIZE_WIDTH, RESIZE_HEIGHT);
							bitmap.recycle();
							bitmap = scaled;
						}

						Intent intent = new Intent();
						// The bitmap is parcelled into the result Intent; the resize above keeps
						// it within 160 by 160.
						intent.putExtra(EXTRA_BITMAP, bitmap);
						setResult(SELECT_PHOTO_LOCAL, intent);
						finish();

					}
					catch (IOException e) {
						// This is logged even in release builds, and the caller receives
						// SELECT_PHOTO_ERROR.
						Log.e("MOBILEBACKUP", TAG + "onActivityResult", e);
						setResult(SELECT_PHOTO_ERROR, new Intent());
						finish();
					}
				}
				break;
			case REQUEST_TAKE_PICTURE:
				if (resultCode != RESULT_OK) {
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "data=" + data);
				// When the camera wrote straight to EXTRA_OUTPUT, it may answer with a null
				// Intent.
				if (data != null) {
					if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "data.getData()=" + data.getData());
				}

				Bitmap bmp = null;
				Uri imageToCropUri = null;

				// Without a returned URI, fall back to the temporary picture file
				if (data != null && data.getData() != null) {
					try {
						// retryDecodeUri may throw FileNotFoundException, which becomes an
						// uncaught AssertionError; the same URI is then kept as the crop source.
						bmp = ImageTools.retryDecodeUri(getContentResolver(), data.getData());
					}
					catch (FileNotFoundException e) {
						throw new AssertionError(e);
					}
					imageToCropUri = data.getData();
				}
				else {
					bmp = ImageTools.retryDecodeFile(file.getAbsolutePath());
					imageToCropUri = Uri.fromFile(file);
				}

				// Use the bitmap returned as "data" extra if nothing could be decoded
				if (bmp == null && data != null && data.getParcelableExtra("data") != null) {
					Parcelable extraBitmap = data.getParcelableExtra("data");
					if (extraBitmap != null && extraBitmap instanceof Bitmap) {
						bmp = (Bitmap) extraBitmap;
						// Clearing the URI sends the small extra bitmap to the resize path instead
						// of the cropper.
						imageToCropUri = null;
					}
				}

				// With mCrop true and a URI or the temp file available, the image goes to the
				// cropper, even if decoding it failed. With only the "data" thumbnail,
				// imageToCropUri is null, so the thumbnail is resized and returned.
				if (mCrop && imageToCropUri != null) {
					if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "imageUriStr=" + imageToCropUri);
					doCropImage(imageToCropUri, file);
				}
				else {
					// Resize bitmap if needed
					if (bmp != null && (bmp.getWidth() > RESIZE_WIDTH || bmp.getHeight() > RESIZE_HEIGHT)) {
						// Recycle bitmap to free memory
						Bitmap scaled = ImageTools.scaleDown(bmp, RESIZE_WIDTH, RESIZE_HEIGHT);
						bmp.recycle();
						bmp = scaled;
					}
					Intent intent = new Intent();
					int resultType = SELECT_PHOTO_LOCAL;
					if (bmp != null) {
						intent.putExtra(EXTRA_BITMAP, bmp);
					}
					else {
						// Reached when neither the URI, the file nor the extra yielded a bitmap;
						// the Intent goes back empty.
						resultType = SELECT_PHOTO_ERROR;
					}

					setResult(resultType, intent);
					finish();
				}

				break;
			case REQUEST_CROP_IMAGE:
				if (resultCode != RESULT_OK) {
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "tempFile.getAbsolutePath()=" + file.getAbsolutePath());
				// The cropper was given Uri.fromFile(file) as its output, so its result is read
				// back from that path.
				Bitmap resultBitmap = ImageTools.retryDecodeFile(file.getAbsolutePath());
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "resultBitmap=" + resultBitmap);
				if (AppConfig.DEBUG && resultBitmap != null) Log.d("MOBILEBACKUP", TAG + "cropped image dimensions: width=" + resultBitmap.getWidth()
						+ " height=" + resultBitmap.getHeight());

				Intent intent = new Intent();
				int resultType = SELECT_PHOTO_LOCAL;
				if (resultBitmap != null) {
					intent.putExtra(EXTRA_BITMAP, resultBitmap);
				}
				else {
					resultType = SELECT_PHOTO_ERROR;
				}
				setResult(resultType, intent);
				finish();
				break;
			case REQUEST_PICK_AVATAR:
				if (resultCode != RESULT_OK) {
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				// The avatar picker's Intent is passed back unchanged, so its contents are the
				// whole avatar result.
				setResult(SELECT_PHOTO_AVATAR, data);
				finish();
				break;
			default:
				break;
		}
	}

	private void doCropImage(Uri fullPathImage, File outputFile) throws AssertionError {
		Intent intent = new Intent(this, ImageCroppingActivity.class);
		intent.setData(fullPathImage);
		// The cropper gets the source as data, the temporary file as output, the 160-pixel width
		// and the caller's EXTRA_CIRCLE flag, which defaults to false.
		intent.putExtra("EXTRA_OUTPUT", Uri.fromFile(outputFile));
		intent.putExtra("EXTRA_RESIZE_WIDTH", RESIZE_WIDTH);
		intent.putExtra("EXTRA_CIRCLE", getIntent()
				.getBooleanExtra("EXTRA_CIRCLE", false));
		startActivityForResult(intent, REQUEST_CROP_IMAGE);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int a_Position, long id) {
		// Positions follow the adapter's row order; position 2 exists only when getCount returns
		// 3.
		switch (a_Position) {
			// Pick photo
			case 0:
				doPickPhotoAction();
				break;
			// Take photo
			case 1:
				doTakePicture();
				break;
			case 2:
				// Pick avatar
				doPickAvatar();
				break;
			default:
				break;
		}
	}

	/**
	 * Let the user pick an existing image to be used as new photo.
	 */
	private void doPickPhotoAction() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Any image MIME type is accepted from any content provider.
		intent.setType("image/*");

		startActivityForResult(intent, REQUEST_PICK_PHOTO);

	}

	/**
	 * Allow user to take a photo that will be used as new photo.
	 */
	private void doTakePicture() {
		deleteFile(TEMP_FILE_NAME);

		try {
			// World-writeable mode lets the separate camera app write into this app's private
			// files directory.
			openFileOutput(TEMP_FILE_NAME, Context.MODE_WORLD_WRITEABLE).close();
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}

		File file = getFileStreamPath(TEMP_FILE_NAME);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera is told to save the full picture into the temporary file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		// force high image quality
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	/**
	 * Allow user to pick avatar.
	 */
	private void doPickAvatar() {

		// Handled by whichever activity declares this action; its reply comes back under
		// REQUEST_PICK_AVATAR.
		Intent intent = new Intent(ACTION_PICK_AVATAR);
		startActivityForResult(intent, REQUEST_PICK_AVATAR);
	}

	/**
	 * Basic image source select adapter.
	 * 
	 * It supports 3 items
	 * <ul>
	 * <li>1 - Pick photo</li>
	 * <li>2 - Take photo</li>
	 * <li>3- Pick avatar</li>
	 * </ul>
	 * 
	 */
	public class BSelectModeAdapter extends BaseAdapter {
		public boolean areAllItemsSelectable() {
			return true;
		}

		@Override
		public int getCount() {
			// Two rows without avatars and three with them; the third row is the avatar picker.
			return mWithAvatar ? 3 : 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int a_Position) {
			return a_Position;
		}

		@Override
		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
			// convertView is ignored, so every call builds a fresh row.
			switch (a_Position) {
				case 0:
					return getIconView(AppResProxy.drawable.picto_photos_contact, AppResProxy.string.add_photo_camera_album);
				case 1:
					return getIconView(AppResProxy.drawable.picto_take_picture, AppResProxy.string.add_photo_camera);
				case 2:
					return getIconView(AppResProxy.drawable.picto_avatar_library, AppResProxy.string.add_photo_avatar);
				default:
					return null;
			}
		}

		/**
		 * Create a view that have the following format : Image | Text
		 * 
		 * @param a_IconId
		 *            Identifier of the image to used
		 * @param a_TextId
		 *            Identifiant of the text to set
		 * @return the generated view
		 */
		public View getIconView(int a_IconId, int a_TextId) {
			TextView bTextView = new TextView(AddPhotoActivity.this);
			bTextView.setTextColor(getResources().getColor(R.color.white));

			ImageView bImageView = new ImageView(AddPhotoActivity.this);
			bImageView.setImageResource(a_IconId);
			LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels: 5 above and below the icon and 12 to its left.
			parameters.bottomMargin = 5;
			parameters.topMargin = 5;
			parameters.leftMargin = 12;
			bImageView.setLayoutParams(parameters);

			bTextView.setText(a_TextId);
			// getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
			// scaled a second time.
			bTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
			// In this class both getManageNewGetFont and getFont return null, so a custom typeface
			// is applied only when they are overridden. The name then comes from this activity's
			// getFont, and a null Typeface keeps the default.
			if (getManageNewGetFont() != null) {
				String font = getFont();
				if (font != null) {
					Typeface tf = AppResProxy.getFont(AddPhotoActivity.this, font);
					if (tf != null) {
						bTextView.setTypeface(tf);
					}

				}

			}

			// The text fills the row height, so CENTER_VERTICAL lines it up with the icon.
			parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			parameters.leftMargin = 10;
			bTextView.setLayoutParams(parameters);
			bTextView.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout bLinearLayout = new LinearLayout(AddPhotoActivity.this);
			bLinearLayout.addView(bImageView);
			bLinearLayout.addView(bTextView);
			return bLinearLayout;
		}
	}

	/**
	 * A non-null return enables the font lookup in getIconView.
	 */
	public IGetFont getManageNewGetFont() {
		return null;
	}

	/**
	 * Return type of getManageNewGetFont; getIconView only checks that value against null.
	 */
	public interface IGetFont {
		IGetFont getManageNewGetFont();

		String getFont();
	}

	/**
	 * Font name passed to AppResProxy.getFont when the hook is enabled; null keeps the default
	 * typeface.
	 */
	public String getFont() {
		return null;
	}

}
