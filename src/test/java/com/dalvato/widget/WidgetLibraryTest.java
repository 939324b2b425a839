package com.dalvato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dalvato.example.WidgetExample;
import com.dalvato.example.WidgetExampleActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget library's jobs (L1-L4), driven through its example as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLibraryTest {

  private final Context mContext = RuntimeEnvironment.getApplication();

  @Test
  public void croppedPhotoIsStoredOnTheContact() throws Exception {
    WidgetExampleActivity host = WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111"));

    byte[] stored = WidgetExample.addPhoto(host, WidgetExample.picture(mContext));

    // the 400x300 picture comes back as the square crop, scaled to AddPhotoActivity's 160 pixels
    Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
    assertEquals(160, photo.getWidth());
    assertEquals(160, photo.getHeight());
  }

  @Test
  public void pickedNumberIsCalled() {
    WidgetExampleActivity host =
        WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111", "0622222222"));

    Intent call = WidgetExample.call(host, 1);

    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:0622222222", call.getDataString());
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
  public void chooserListsTheContactsAccounts() {
    WidgetExample.addAccount(mContext, new Account("ann@example.org", "com.example.contacts"));
    // the chooser leaves out the types that contain its filter, ".voxsyncadapter"
    WidgetExample.addAccount(mContext, new Account("ann", "com.example.voxsyncadapter"));
    WidgetExampleActivity host = WidgetExample.open(WidgetExample.addContact(mContext, "Ann", "0611111111"));

    WidgetExampleActivity.AccountsPage accounts = (WidgetExampleActivity.AccountsPage) host.getPage(1);

    assertEquals(Arrays.asList("ann@example.org"), WidgetExample.rows(accounts.mList));
  }
}
