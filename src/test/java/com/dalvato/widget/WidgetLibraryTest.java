package com.dalvato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.example.WidgetExample;
import com.dalvato.example.WidgetExampleActivity;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.tools.TMethodsField;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The widget library's jobs, driven through its example as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLibraryTest {

  private final Context mContext = RuntimeEnvironment.getApplication();

  @Test
  public void croppedPhotoIsStoredOnTheContact() throws Exception {
    long contactId = WidgetExample.addContact(mContext, "Ann", "0611111111");
    WidgetExampleActivity host = WidgetExample.open(contactId);
    // without a photo yet, the contact shows the default one
    assertNotNull(ContactPhotoTools.getPhoto(host, ContactAccessFactory.create(host, contactId), false, false));

    byte[] stored = WidgetExample.addPhoto(host, WidgetExample.picture(mContext));

    // the 400x300 picture comes back as the square crop, scaled to AddPhotoActivity's 160 pixels
    Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
    assertEquals(160, photo.getWidth());
    assertEquals(160, photo.getHeight());
  }

  @Test
  public void photoPickedWhileTheScreenRotatedIsStored() {
    long contactId = WidgetExample.addContact(mContext, "Ann", "0611111111");
    Intent intent = new Intent(mContext, WidgetExampleActivity.class)
        .putExtra(WidgetExampleActivity.EXTRA_CONTACT_ID, contactId);
    Bundle saved = new Bundle();
    Robolectric.buildActivity(WidgetExampleActivity.class, intent).setup()
        .saveInstanceState(saved).pause().stop().destroy();

    // the new screen gets the result of the photo chooser before it resumes
    ActivityController<WidgetExampleActivity> again = Robolectric.buildActivity(WidgetExampleActivity.class, intent)
        .create(saved).start().restoreInstanceState(saved).postCreate(saved);
    again.get().onActivityResult(1, AddPhotoActivity.SELECT_PHOTO_LOCAL,
        new Intent().putExtra(AddPhotoActivity.EXTRA_BITMAP, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
    again.resume();

    assertNotNull(ContactPhotoTools.getContactPhotoAsByteArray(mContext, ContactAccessFactory.create(mContext),
        ContactAccessFactory.create(mContext, contactId)));
  }

  @Test
  public void pickedNumberIsCalled() {
    WidgetExampleActivity host =
        WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111", "0622222222"));

    Intent call = WidgetExample.call(host, 1);

    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:0622222222", call.getDataString());

    // the chooser shown again and closed with Back calls nobody
    ((WidgetExampleActivity.ContactPage) host.getPage(0)).mCallButton.performClick();
    ShadowDialog.getLatestDialog().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(host).getNextStartedActivity());

    // the same for the chooser of TMethodsField numbers
    MethodsListDialog methods = new MethodsListDialog(host, "Call", new TMethodsField[] {
        new TMethodsField("0611111111", TMethodsField.KING_NUMBER, 2),
        new TMethodsField("0622222222", TMethodsField.KING_NUMBER, 2)});
    methods.show();
    shadowOf(Looper.getMainLooper()).idle();
    ListView numbers = (ListView) methods.findViewById(android.R.id.list);
    numbers.performItemClick(numbers.getChildAt(1), 1, 1);
    assertEquals("0622222222", methods.getSelectedPhoneNumber().Value);
    methods.show();
    methods.onBackPressed();
    assertNull(methods.getSelectedPhoneNumber());
  }

  @Test
  public void swipeShowsTheSecondPage() {
    WidgetExampleActivity host = WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111"));
    MyActivity first = host.getPage(0);
    MyActivity second = host.getPage(1);
    assertTrue(first.mActive);

    WidgetExample.swipe(host, -1);

    assertSame(second, host.getCurrentPage());
    assertTrue(second.mActive);
    assertFalse(first.mActive);
    // the pages have scrolled to the second one
    assertEquals(second.mRootView.getLeft(), ((View) second.mRootView.getParent()).getScrollX());
  }

  @Test
  public void touchDuringASnapStopsItAndDragsBack() {
    WidgetExampleActivity host = WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111"));
    View pages = host.getWindow().getDecorView().findViewById(android.R.id.content);
    // the snap to the second page is still running when the finger comes back and drags the
    // pages back to the first one
    drag(pages, 0.5f, 0);
    drag(pages, -0.75f, 40);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

    assertSame(host.getPage(0), host.getCurrentPage());
    assertTrue(host.getPage(0).mActive);
    assertEquals(0, ((View) host.getPage(0).mRootView.getParent()).getScrollX());
  }

  /** Drags a_Part of the width to the left in 4 steps, a_StepMs apart, and lets 30 ms pass. */
  private static void drag(View a_Pages, float a_Part, int a_StepMs) {
    float from = a_Pages.getWidth() * (1 + a_Part) / 2;
    for (int i = 0; i <= 4; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
      a_Pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, from - a_Pages.getWidth() * a_Part * i / 4, 100, 0));
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i == 4 ? 30 : a_StepMs));
    }
  }

  @Test
  public void tabTakesItsMarginsInPortraitOnly() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.leftMargin, "12").addAttribute(R.attr.bckNormal, "@drawable/icon").build();
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
    new TabItem(mContext, attrs).setLayoutParams(params);
    assertEquals(12, params.leftMargin);

    RuntimeEnvironment.setQualifiers("+land");
    params = new LinearLayout.LayoutParams(10, 10);
    new TabItem(mContext, attrs).setLayoutParams(params);
    assertEquals(0, params.leftMargin);
  }

  @Test
  public void tabWithoutBackgroundsIsSelectedByATouch() {
    TabItem tab = new TabItem(mContext, Robolectric.buildAttributeSet().build());
    tab.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    tab.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    assertTrue(tab.isSelected());
  }

  @Test
  public void chooserListsTheContactsAccounts() {
    WidgetExample.addAccount(mContext, new Account("ann@example.org", "com.example.contacts"));
    // the chooser leaves out the types that contain its filter, ".voxsyncadapter"
    WidgetExample.addAccount(mContext, new Account("ann", "com.example.voxsyncadapter"));
    WidgetExample.addAccount(mContext, new Account("team@example.org", "com.example.contacts"));
    WidgetExampleActivity host = WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111"));

    WidgetExampleActivity.AccountsPage accounts = (WidgetExampleActivity.AccountsPage) host.getPage(1);

    assertEquals(Arrays.asList("ann@example.org", "team@example.org"), WidgetExample.rows(accounts.mList));

    // in multiple choice: tick both, untick the first; only the second is handed back
    ListView list = accounts.mList;
    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    for (int position : new int[] {0, 1, 0}) {
      list.performItemClick(list.getChildAt(position), position, position);
    }
    assertEquals(1, accounts.mChosen.length);
    assertEquals("team@example.org", accounts.mChosen[0].name);
  }
}
