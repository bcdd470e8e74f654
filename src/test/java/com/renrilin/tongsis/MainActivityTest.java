/*
 * Drives MainActivity through Robolectric and checks its camera screen: the preview, the timer
 * buttons, the countdown, photo saving, replay, camera switching, the gallery and the menu, plus
 * the static overlay helper. Each test launches a fresh activity with launch(), acts through
 * click() or a touch, and advances the main looper's clock with waitSeconds() so the activity's
 * posted and delayed work runs. The PictureCamera shadow takes over Camera's behaviour: it feeds a
 * generated JPEG to the picture callback and can be made to fail setPreviewDisplay.
 * registerCameras() runs before each test because Preview picks its camera from the registered
 * camera infos.
 */
package com.renrilin.tongsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config line installs PictureCamera for every test in this class, so each Camera call made by
 * MainActivity and Preview goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PictureCamera.class)
public class MainActivityTest {

	/**
	 * These are the camera ids registered in registerCameras(), so getLastOpenedCameraId() tells
	 * which side Preview chose.
	 */
	private static final int BACK = 0, FRONT = 1;

	/** Robolectric's camera, handing the picture callback a real 200x100 blue JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * The flag is static, so it outlives a test; registerCameras() sets it back to false
		 * before each one.
		 */
		static boolean failPreview;

		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// With the flag set, fail() throws the IOException unchanged, and inferring E as
			// RuntimeException needs no throws clause here.
			if (failPreview) PictureCamera.<RuntimeException>fail(new IOException("no surface"));
			super.setPreviewDisplay(holder);
		}

		@SuppressWarnings("unchecked") // throws the checked IOException that the real camera may
		private static <E extends Exception> void fail(Exception e) throws E {
			// The cast is erased at run time, so nothing is checked and the original IOException
			// reaches the caller.
			throw (E) e;
		}

		/**
		 * Only the jpeg callback is invoked, synchronously; shutter and raw are ignored.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Real quality-90 JPEG bytes let MainActivity decode, watermark and save a genuine
			// 200x100 picture.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The camera argument is null, so a callback that uses it would fail here.
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Before
	public void registerCameras() {
		PictureCamera.failPreview = false;
		for (int id : new int[] {BACK, FRONT}) {
			CameraInfo info = new CameraInfo();
			info.facing = id == FRONT ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
			// Back is registered before front; Preview.openCamera returns the first id whose
			// facing matches.
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	private MainActivity launch() {
		// setup() takes the activity through create, start and resume, so the preview and stored
		// settings are in place before any assertion.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int resIdOf(View view) {
		// Returns the drawable resource the background was created from, which lets tests tell
		// hover states from plain button states.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper, but not tasks delayed into the
		// future.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitSeconds(int seconds) {
		// Moves the looper's clock forward and fires, in order, each delayed task that falls due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void opensCameraScreenOnFrontCamera() {
		MainActivity activity = launch();
		FrameLayout frame = activity.findViewById(R.id.preview);
		assertTrue(frame.getChildAt(0) instanceof Preview);
		assertEquals(View.VISIBLE, activity._preview.getVisibility());
		// Front is the default side, so camera id 1 was opened last.
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.GONE, activity.findViewById(R.id.counter_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.dark_bg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.result_img).getVisibility());
		assertEquals("3\"", ((TextView) activity.findViewById(R.id.click3)).getText().toString());
		assertEquals("5\"", ((TextView) activity.findViewById(R.id.click5)).getText().toString());
	}

	@Test
	public void instructionsShowOnlyUntilFirstTouchOfFirstLaunch() {
		MainActivity first = launch();
		View page = first.findViewById(R.id.instructionPage);
		assertEquals(View.VISIBLE, page.getVisibility());
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.GONE, page.getVisibility());
		// A second launch in the same test shares stored preferences, so the first touch's effect
		// persists.
		assertEquals(View.GONE, launch().findViewById(R.id.instructionPage).getVisibility());
	}

	@Test
	public void timerButtonsSelectSwitchClearAndAreRemembered() {
		MainActivity activity = launch();
		click(activity, R.id.click3);
		assertEquals(3, activity.getTimer());
		assertEquals(R.drawable.bg_right_button_hover, resIdOf(activity.findViewById(R.id.click3)));
		assertEquals(R.drawable.button_right, resIdOf(activity.findViewById(R.id.click5)));

		click(activity, R.id.click5);
		assertEquals(5, activity.getTimer());
		assertEquals(R.drawable.button_right, resIdOf(activity.findViewById(R.id.click3)));
		assertEquals(R.drawable.bg_right_button_hover, resIdOf(activity.findViewById(R.id.click5)));
		// A new launch reads the stored choice and shows 5 selected.
		assertEquals(R.drawable.bg_right_button_hover, resIdOf(launch().findViewById(R.id.click5)));

		// Clicking the already selected button turns the timer off (0) and clears both highlights.
		click(activity, R.id.click5);
		assertEquals(0, activity.getTimer());
		assertEquals(R.drawable.button_right, resIdOf(activity.findViewById(R.id.click3)));
		assertEquals(R.drawable.button_right, resIdOf(activity.findViewById(R.id.click5)));
	}

	@Test
	public void timedPhotoCountsDownThenSavesAndShowsWatermarkedPicture() {
		MainActivity activity = launch();
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		// Reports the tick sound as loaded before the countdown starts.
		sounds.notifyResourceLoaded(R.raw.tickmp3, true);
		TextView count = activity.findViewById(R.id.count);
		click(activity, R.id.click3);
		click(activity, R.id.camera_btn);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.counter_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_bg).getVisibility());
		// With a 3-second timer the count starts at "4" and reads "3" after 1 s; the shutter
		// sounds and the photo is saved by the 4 s mark.
		assertEquals("4", count.getText().toString());
		waitSeconds(1);
		assertEquals("3", count.getText().toString());
		assertTrue(sounds.wasResourcePlayed(R.raw.tickmp3));
		assertFalse(sounds.wasResourcePlayed(R.raw.shutter));
		waitSeconds(3);
		assertTrue(sounds.wasResourcePlayed(R.raw.shutter));
		assertEquals("Photo Saved", ShadowToast.getTextOfLatestToast());
		// Pictures go to a Tongsis folder on external storage, named tongsis_ followed by digits,
		// and their paths are passed to the media scanner.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Tongsis").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("tongsis_\\d+\\.jpg"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.result_img))
				.getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		// Pixel (15, 85) lies inside the watermark, 15 px from the left and bottom edges of the
		// 200x100 picture.
		assertEquals(0xFFFF5722, shown.getPixel(15, 100 - 15)); // watermark colour, bottom left
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_img).getVisibility());
		assertEquals(View.GONE, activity._preview.getVisibility());

		// One more second hides the counter and puts the replay button into its left-button and
		// replay-icon state.
		waitSeconds(1);
		assertEquals(View.GONE, activity.findViewById(R.id.counter_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devider5).getVisibility());
		assertEquals(R.drawable.button_left, resIdOf(activity.findViewById(R.id.replay_btn)));
		assertEquals(R.drawable.replay, shadowOf(activity._replay.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void untimedPhotoIsTakenAfterTwoTicksWithNoCount() {
		MainActivity activity = launch();
		click(activity, R.id.camera_btn);
		waitSeconds(1);
		// With timer 0 nothing is saved after 1 s; the picture comes at 2 s and the count text
		// stays empty.
		assertNull(ShadowToast.getTextOfLatestToast());
		waitSeconds(1);
		assertEquals("Photo Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) activity.findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void photoThatCannotBeWrittenIsNotReportedSaved() throws IOException {
		MainActivity activity = launch();
		// A plain file named Tongsis occupies the folder path, so the picture cannot be written
		// and the failure toast appears.
		new File(Environment.getExternalStorageDirectory(), "Tongsis").createNewFile();
		click(activity, R.id.camera_btn);
		waitSeconds(2);
		assertEquals("Photo not saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newPhotoNeverReplacesAnEarlierOne() throws IOException {
		MainActivity activity = launch();
		File dir = new File(Environment.getExternalStorageDirectory(), "Tongsis");
		dir.mkdirs();
		// Fills tongsis_0 to tongsis_9999 with empty files; the new photo must take another name,
		// leaving 10001 files with the old ones still empty.
		for (int n = 0; n < 10000; n++) new File(dir, "tongsis_" + n + ".jpg").createNewFile();
		click(activity, R.id.camera_btn);
		waitSeconds(2);
		assertEquals(10001, dir.listFiles().length);
		assertEquals(0, new File(dir, "tongsis_0.jpg").length());
		assertEquals(0, new File(dir, "tongsis_9999.jpg").length());
	}

	@Test
	public void secondTapDuringCountdownTakesNoSecondPicture() {
		MainActivity activity = launch();
		click(activity, R.id.camera_btn);
		waitSeconds(1);
		// A second tap 1 s into the untimed countdown must not start another capture; after 4 s in
		// total only one file exists.
		click(activity, R.id.camera_btn);
		waitSeconds(3);
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Tongsis").listFiles().length);
	}

	@Test
	public void replayReturnsToLivePreview() {
		MainActivity activity = launch();
		click(activity, R.id.camera_btn);
		// 3 s is past the 2 s untimed capture, so the result is showing when replay is clicked.
		waitSeconds(3);
		click(activity, R.id.replay_btn);
		assertEquals(View.GONE, activity.findViewById(R.id.result_img).getVisibility());
		assertEquals(View.VISIBLE, activity._preview.getVisibility());
		// After replay the button's bitmap is null and its background is the plain left one, and
		// the divider is hidden with INVISIBLE rather than GONE.
		assertNull(((BitmapDrawable) activity._replay.getDrawable()).getBitmap());
		assertEquals(R.drawable.bg_left_button, resIdOf(activity._replay));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.devider5).getVisibility());
	}

	@Test
	public void switchReopensPreviewOnTheOtherCamera() {
		MainActivity activity = launch();
		Camera front = activity._preview.mCamera;
		click(activity, R.id.swicth_btn);
		assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
		// The old camera is released, the other one is previewing, and the side is stored as
		// isFront false.
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(activity._preview.mCamera).isPreviewing());
		assertFalse(activity.sharedPref.getBoolean("isFront", true));
		click(activity, R.id.swicth_btn);
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
		// Switching back opens a new Camera object on id 1 instead of reusing the first one.
		assertNotSame(front, activity._preview.mCamera);
		assertTrue(activity.sharedPref.getBoolean("isFront", false));
	}

	@Test
	public void switchFailureToastsAndKeepsTheStoredSide() {
		MainActivity activity = launch();
		// From here setPreviewDisplay throws, so restarting the preview on the other side fails.
		PictureCamera.failPreview = true;
		click(activity, R.id.swicth_btn);
		assertEquals("error !", ShadowToast.getTextOfLatestToast());
		// The stored side stays front, so a failed switch is not recorded.
		assertTrue(activity.sharedPref.getBoolean("isFront", false));
	}

	@Test
	public void galleryButtonOpensImageGallery() {
		MainActivity activity = launch();
		click(activity, R.id.gallery_btn);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://media/external/images/media", intent.getDataString());
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = launch();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	@Test
	public void overlayKeepsBaseSizeAndConfigAndStampsBottomLeft() {
		// The RGB_565 base has no alpha, which checks that overlay keeps the base's config rather
		// than the mark's ARGB_8888.
		Bitmap base = Bitmap.createBitmap(50, 40, Bitmap.Config.RGB_565);
		base.eraseColor(Color.WHITE);
		Bitmap mark = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		mark.eraseColor(Color.RED);
		Bitmap result = MainActivity.overlay(base, mark);
		assertEquals(50, result.getWidth());
		assertEquals(40, result.getHeight());
		assertEquals(Bitmap.Config.RGB_565, result.getConfig());
		// The 5x5 mark's left column is x=10 and its lowest row is y=29, 10 px above the bottom
		// edge, while x=9 and y=30 stay white.
		assertEquals(Color.RED, result.getPixel(10, 40 - 11));
		assertEquals(Color.WHITE, result.getPixel(9, 40 - 11));
		assertEquals(Color.WHITE, result.getPixel(10, 40 - 10));
	}
}
