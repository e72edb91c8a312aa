/*
 * Robolectric tests for Audio559003's row context menu: setting a track as ringtone, notification
 * or alarm sound, and sharing a track. A small ContentProvider registered under
 * MediaStore.AUTHORITY keeps every inserted row in a static list, so each test can check what the
 * ringtone job wrote, or that it wrote nothing. The helper methods change the write-settings app
 * op, click a dialog button, or deliver a storage permission result. Each helper except the app-op
 * one then calls host.settle(), so work the activity posted runs before the next assertion.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound, and sharing it, from the context menu of Audio559003. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/** The device's MediaStore, as far as the ringtone job uses it: the host's part. */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Static so the test methods can read what the provider stored, since Robolectric creates
		 * the provider instance itself.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		private static ContentValues row(Uri uri)
		{
			// A last path segment that is not a number, or not a stored position, throws instead
			// of returning null.
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public String getType(Uri uri)
		{
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Returns one DATA row for the row the uri names, whatever projection, selection or
			// order is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[]{row(uri).getAsString(MediaStore.MediaColumns.DATA)});
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			// Updates and deletes change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}
	}

	/**
	 * Field initializers run before the constructor body, so the activity is started before the
	 * rows are cleared and the provider is registered.
	 */
	private final Host host = new Host(30000);
	private final Audio559003 activity = this.host.start(Audio559003.class).get();
	private final AppOpsManager appOps = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);

	public RingtoneTest()
	{
		// rows is static, so it is emptied for each test so that the isEmpty checks see only this
		// test's inserts.
		MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private void allowWriteSettings(boolean allowed)
	{
		// The op is set for this process's uid and package; MODE_ERRORED stands for "not allowed".
		shadowOf(this.appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void answerLatestDialog(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		this.host.settle();
	}

	private void grantStorage(int requestCode, boolean granted)
	{
		if (granted)
		{
			// The grant comes before the callback, so a permission check made while handling the
			// result agrees with the result passed in.
			shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The request code must match the one the activity asked with: 1 for the ringtone and 3
		// for the alarm sound in these tests.
		this.activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		this.host.settle();
	}

	@Test
	public void anAssetBecomesTheRingtoneAfterBothPermissions() throws Exception
	{
		// Intents with this action are collected here; settleUntil below waits until one arrives.
		List<Intent> set = this.host.record("com.garrofen.mukninsyaikh.SetRingtoneService.RINGTONE_SET");
		this.allowWriteSettings(false);
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_ringtone);
		this.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		this.allowWriteSettings(true);
		// With a rationale to show, the activity asks through a second dialog before requesting
		// storage, and the positive answer below goes to that dialog.
		shadowOf(this.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Returning from the settings screen with RESULT_OK resumes the same request, now that
		// writing settings is allowed.
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		this.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(this.activity).getLastRequestedPermission().requestCode);
		this.grantStorage(1, true);
		this.host.settleUntil(() -> ! set.isEmpty());
		// The default ringtone must be a uri the provider returned from insert, so row() can find
		// the values that were stored.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE);
		ContentValues row = MediaStoreProvider.row(ringtone);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The copy must sit directly in the public Ringtones directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), file.getParentFile());
		try (InputStream asset = this.host.app.getAssets().open("sample_tone.wav"))
		{
			// The copied file must hold exactly the bytes of the asset.
			assertArrayEquals(Playlist.readAll(asset), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void noStorageALiveStreamOrNoPhoneIsRefused()
	{
		this.allowWriteSettings(true);
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 2 is a live stream, which is refused with a toast before any permission is involved.
		Host.pickFromContextMenu(this.activity, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_ringtone);
		// The phone type is changed after the storage request but before its answer, so the phone
		// check is made when the permission result arrives.
		shadowOf((TelephonyManager) this.host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		this.grantStorage(1, true);
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
		ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
		Host.row(this.activity, 0).createContextMenu(menu);
		// Once the device has no phone, no item in group 1 may be offered in the row's menu.
		for (int i = 0; i < menu.size(); i++)
		{
			assertNotEquals(1, menu.getItem(i).getGroupId());
		}
		// None of the refused requests may have inserted a MediaStore row.
		assertTrue(MediaStoreProvider.rows.isEmpty());
	}

	@Test
	public void aDeniedPermissionOrACancelledDialogDropsTheRequest()
	{
		this.allowWriteSettings(true);
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_alarm_sound);
		this.grantStorage(3, false);
		// The denied request is kept so that later steps can prove no new storage request was
		// made.
		ShadowActivity.PermissionsRequest denied = shadowOf(this.activity).getLastRequestedPermission();
		// A settings result with request code 50 after the denial must not bring back the dropped
		// request.
		this.activity.onActivityResult(50, Activity.RESULT_OK, null);
		this.allowWriteSettings(false);
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_alarm_sound);
		// Cancelling the write-settings dialog drops the request, so the result with code 50 that
		// follows starts nothing.
		ShadowDialog.getLatestDialog().cancel();
		this.host.settle();
		this.allowWriteSettings(true);
		this.activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertSame(denied, shadowOf(this.activity).getLastRequestedPermission());
		this.host.settle();
		assertTrue(MediaStoreProvider.rows.isEmpty());
	}

	@Test
	public void shareSendsTheTracksText()
	{
		Host.pickFromContextMenu(this.activity, 1, R.string.audio_context_menu_share);
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is built from row 1's title, "Sample Track".
		assertEquals("Listening to Sample Track", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
