/*
 * Runs a self-timer camera screen. A Preview view shows the camera, and a tap on the shutter
 * button starts a countdown with tick sounds. At about one second left it takes a JPEG, stamps a
 * watermark near the lower-left corner, saves it to external storage and shows it in place of the
 * preview. The chosen timer (0, 3 or 5) and the front-camera flag live in the activity's private
 * SharedPreferences, so the timer survives restarts while isFront is reset to true in each
 * onCreate. _isActive is set when a countdown starts and cleared in that countdown's onFinish.
 */
package com.renrilin.tongsis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class MainActivity extends Activity {

	private static final String TAG = "Tongsis";
	/**
	 * Camera view placed in the preview frame; the shutter handler calls its mCamera directly and
	 * the switch button calls its restartPreview.
	 */
	Preview _preview;

	// Variable for UI
	public ImageButton _cameraButton, _switchButton, _galleryButton, _replay;
	public ImageView _resultIMG, _darkBG;
	public LinearLayout _counterLayout;
	public Button _3seconds, _5seconds;
	public TextView _countText;
	public View _divider5;
	/**
	 * Latest watermarked photo, kept after the JPEG callback shows it.
	 */
	public Bitmap _bringIMG;
	public RelativeLayout _instructionPage;
	public SharedPreferences sharedPref;
	public Boolean _isActive = false;

	private SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load and passed to the play helpers.
	 */
	int tickSound;
	int finalSound;
	/**
	 * Turned true by the first load-complete callback, whatever sample finished and whatever its
	 * status; only playSound checks it.
	 */
	boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final Typeface tf900 = Typeface.createFromAsset(getAssets(),
				"Museo900-Regular.otf");
		Typeface tfStencil = Typeface.createFromAsset(getAssets(), "StencilStd.otf");

		// Ties the hardware volume keys to the music stream, the same stream the sounds play on
		// and the play helpers read their volume from.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// :: Loading sound library
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				loaded = true;
			}
		});

		tickSound = soundPool.load(MainActivity.this, R.raw.tickmp3, 1);
		finalSound = soundPool.load(MainActivity.this, R.raw.shutter, 1);

		// :: Instruction Page
		_instructionPage = findViewById(R.id.instructionPage);
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		// A missing key counts as a first launch; the flag is written false right after, so the
		// instruction page shows only on the first run.
		boolean is_first = sharedPref.getBoolean("is_first", true);
		if (is_first) {
			_instructionPage.setVisibility(View.VISIBLE);
		} else {
			_instructionPage.setVisibility(View.GONE);
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("is_first", false);
		// isFront is forced back to true on every create, so the Preview built below always starts
		// with true, whatever was stored before.
		editor.putBoolean("isFront", true);
		// commit writes synchronously, so the reads that follow see these values.
		editor.commit();

		// :: Connect variable to layout()
		_resultIMG = findViewById(R.id.result_img);// ::RESULT IMAGE
		_darkBG = findViewById(R.id.dark_bg);
		_cameraButton = findViewById(R.id.camera_btn);
		_switchButton = findViewById(R.id.swicth_btn);
		_galleryButton = findViewById(R.id.gallery_btn);
		_replay = findViewById(R.id.replay_btn);
		_divider5 = findViewById(R.id.devider5);
		_counterLayout = findViewById(R.id.counter_layout);
		_3seconds = findViewById(R.id.click3);
		_3seconds.setText("3\"");
		_3seconds.setTextSize(30.f);
		_3seconds.setTextColor(Color.DKGRAY);
		_3seconds.setTypeface(tf900);
		_5seconds = findViewById(R.id.click5);
		_5seconds.setText("5\"");
		_5seconds.setTextSize(30.f);
		_5seconds.setTextColor(Color.DKGRAY);
		_5seconds.setTypeface(tf900);
		// The highlight follows the stored timer: 5 or 3 lights that button, and any other value,
		// such as 0, leaves both plain.
		if (getTimer() == 5) 
		{
			_3seconds.setBackgroundResource(R.drawable.button_right);
			_5seconds.setBackgroundResource(R.drawable.bg_right_button_hover);
		} else if (getTimer() == 3)
		{
			_5seconds.setBackgroundResource(R.drawable.button_right);
			_3seconds.setBackgroundResource(R.drawable.bg_right_button_hover);
		}
		else {
			_5seconds.setBackgroundResource(R.drawable.button_right);
			_3seconds.setBackgroundResource(R.drawable.button_right);
		}
		_countText = findViewById(R.id.count);
		_countText.setTextSize(200.f);
		_countText.setTextColor(Color.WHITE);
		_countText.setTypeface(tfStencil);

		// ****** Custom preview
		_preview = new Preview(this,
				sharedPref.getBoolean("isFront", true));
		((FrameLayout) findViewById(R.id.preview)).addView(_preview);

		// Starts with the counter overlay hidden and the live preview shown.
		_showCounter(View.GONE);
		_showResult(false);

		// :: Event ----
		_instructionPage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				_instructionPage.setVisibility(View.GONE);
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		// ::Switch camera button
		_switchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					boolean isfront = sharedPref.getBoolean("isFront", true);
					// The toggled value is stored only after restartPreview returns, so an
					// IOException keeps the old stored flag.
					_preview.restartPreview(!isfront);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("isFront", !isfront);
					editor.commit();
				} catch (IOException e) {
					Toast.makeText(MainActivity.this, "error !",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});

		// ::Gallery button

		_galleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens whatever app handles viewing the external media-store image collection.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"content://media/external/images/media"));
				startActivity(intent);

			}
		});

		_cameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap while a countdown runs is ignored, so one picture is taken at a time.
				if (_isActive) return;
				try {
					
					// If starting the preview throws, the counter hides again and no countdown
					// starts.
					_showCounter(View.VISIBLE);
					_showResult(false);
					_preview.mCamera.startPreview();

				} catch (Exception e) {
					Log.d("Error", "Error starting camera : " + e.getMessage());
					_showCounter(View.GONE);
					return;
				}
				_isActive = true;
				// Countdown length in ms sets the number of ticks: timer 5 gives 7000, timer 3
				// gives 5000, and any other non-zero value keeps 1000; the timer-0 branch uses its
				// own 3000.
				int countDown = 1000;
				if (getTimer() != 0) {
					if (getTimer() == 5) {
						countDown = 7000;
					}
					else if (getTimer() == 3) {
						countDown = 5000;
					}
					new CountDownTimer(countDown, 1000) {
						
						public void onTick(long millisUntilFinished) {
							
							// Whole seconds left, while the shown number is one lower: 5999 ms
							// gives sec 5 and shows 4, so the display reaches 1 on the tick before
							// the picture is taken at sec 1.
							int sec = (int) (millisUntilFinished / 1000);
							if (sec == 1) {
								// The JPEG arrives later, in jpegCallback.
								_preview.mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
								playSound(finalSound);
								_countText.setText("");
							} 
							else 
							{
								// Unlike the shutter sound, the tick is played without checking
								// loaded.
								playSoundWithoutLoadCheck(tickSound);
								_countText.setText("" + (millisUntilFinished/1000-1));
							}
						}

						public void onFinish() {
							// The result view is shown here whether or not the JPEG callback has
							// run yet; the photo appears in it once that callback sets the bitmap.
							_showCounter(View.GONE);
							_showResult(true);
							_isActive = false;
						}
					}.start();
				} else {
					// With no timer chosen, a fixed 3000 ms countdown runs with no tick sounds or
					// numbers and shoots at sec 1.
					new CountDownTimer(3000, 1000) {
						
						public void onTick(long millisUntilFinished) {
							
							int sec = (int) (millisUntilFinished / 1000);
							if (sec == 1) {
								_preview.mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
								playSound(finalSound);
							}
						}

						public void onFinish() {
							_showCounter(View.GONE);
							_showResult(true);
							_isActive = false;
						}
					}.start();
				}// else
			}// onclick

		});

		_replay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches only the views back to the preview; the camera preview itself is
				// restarted by the next shutter tap's startPreview.
				_showResult(false);
			}
		});
		
		
		
		_3seconds.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Tapping the already selected 3" button clears the timer to 0 and unhighlights
				// both buttons; otherwise it selects 3 and unhighlights 5.
				if (getTimer() != 3) {
					_5seconds.setBackgroundResource(R.drawable.button_right);
					_3seconds.setBackgroundResource(R.drawable.bg_right_button_hover);
					setTimer(3);
				} else 
				{
					_5seconds.setBackgroundResource(R.drawable.button_right);
					_3seconds.setBackgroundResource(R.drawable.button_right);
					setTimer(0);
				}
			}
		});
		
		_5seconds.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same toggle as the 3" button, for 5.
				if (getTimer() != 5) {
					_3seconds.setBackgroundResource(R.drawable.button_right);
					_5seconds.setBackgroundResource(R.drawable.bg_right_button_hover);
					setTimer(5);
				} else 
				{
					_5seconds.setBackgroundResource(R.drawable.button_right);
					_3seconds.setBackgroundResource(R.drawable.button_right);
					setTimer(0);
				}
			}
			
		});
		
		
	}// oncreate

	/**
	 * Returns a new bitmap with bmp1's size and config, holding a copy of bmp1 with bmp2 drawn 10
	 * px from its left and bottom edges; e.g. a 1200-high photo and a 100-high mark put the mark's
	 * top at y 1090.
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) 
	{
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 10, bmp1.getHeight()-bmp2.getHeight()-10, null);
        return bmOverlay;
    }
	
	/**
	 * Saves under "Tongsis" in external storage as tongsis_N.jpg, with N starting at a random 0 to
	 * 9999 and going up past any file already saved under that name. Returns the saved file, or
	 * null when writing fails.
	 */
	private File saveImage(Bitmap finalBitmap) 
	{
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/Tongsis");
		myDir.mkdirs();
		int n = new Random().nextInt(10000);
		String fname = "tongsis_"+ n +".jpg";
		File file = new File(myDir, fname);
		while (file.exists()) file = new File(myDir, "tongsis_" + (++n) + ".jpg");
		// Try-with-resources closes the stream whether compress succeeds or throws; JPEG quality
		// is 90.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	} 

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the loaded samples along with the activity.
		soundPool.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * The shutter and raw callbacks only log.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() 
	{
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};

	PictureCallback rawCallback = new PictureCallback() 
	{
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			Log.d(TAG, "onPictureTaken - raw");
		}
	};

	PictureCallback jpegCallback = new PictureCallback() 
	{
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			// Stamp the watermark onto the captured photo
			Bitmap captureImg = BitmapFactory.decodeByteArray(data, 0, data.length);
			Bitmap markImg = BitmapFactory.decodeResource(getResources(),R.drawable.watermark_name);

			Bitmap newImg = overlay(captureImg, markImg);

			// save img
			File saved = saveImage(newImg);

			// The media scan registers the new file with the media store so gallery apps can list
			// it.
			if (saved != null) MediaScannerConnection.scanFile(getBaseContext(), 
		            new String[] { saved.toString() }, null,
		            new MediaScannerConnection.OnScanCompletedListener() {
		     
		        public void onScanCompleted(String path, Uri uri) {
		            Log.i("ExternalStorage", "Scanned " + path + ":");
		            Log.i("ExternalStorage", "-> uri=" + uri);
		        }
		 
		    });
			
			Toast.makeText(getApplicationContext(), saved != null ? "Photo Saved" : "Photo not saved",
					Toast.LENGTH_LONG).show();

			// Shows the stamped image and hides the preview, the same views _showResult(true)
			// sets.
			_bringIMG = newImg;
			_resultIMG.setImageBitmap(_bringIMG);
			_preview.setVisibility(View.GONE);
			_resultIMG.setVisibility(View.VISIBLE);

			
			
			
			Log.d(TAG, "onPictureTaken - jpeg");
		}
	};

	/**
	 * Applies one visibility value to both the dark backdrop and the counter layout.
	 */
	public void _showCounter(int v) {
		_darkBG.setVisibility(v);
		_counterLayout.setVisibility(v);

	}

	/**
	 * true swaps the preview for the result image and turns the replay button into a replay icon
	 * with its divider; false reverses this and blanks the button's image.
	 */
	public void _showResult(boolean v) 
	{
		if (v) 
		{
			_resultIMG.setVisibility(View.VISIBLE);
			_preview.setVisibility(View.GONE);
			_replay.setImageResource(R.drawable.replay);
			_replay.setBackgroundResource(R.drawable.button_left);
			_divider5.setVisibility(View.VISIBLE);
		} 
		else 
		{
			_resultIMG.setVisibility(View.GONE);
			_preview.setVisibility(View.VISIBLE);
			_replay.setImageBitmap(null);
			_replay.setBackgroundResource(R.drawable.bg_left_button);
			_divider5.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Volume is the music stream's share of its maximum, e.g. 6 of 15 gives 0.4 on both channels,
	 * played at priority 1 with no loop and normal rate; nothing plays until loaded is true.
	 */
	public void playSound(int soundID) {

		// // Getting the user sound settings

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;

		if (loaded) {
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Test", "Played sound");
		}

	}

	/**
	 * Same volume rule as playSound, but plays even before any load completes.
	 */
	public void playSoundWithoutLoadCheck(int soundID) {

		// // Getting the user sound settings
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;

		soundPool.play(soundID, volume, volume, 1, 0, 1f);
		Log.e("Test", "Played sound");

	}

	/**
	 * Stored under "count" and committed synchronously; 0 means no timer.
	 */
	public void setTimer(int time) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("count", time);
		editor.commit();
	}

	/**
	 * Returns 0 when nothing has been stored yet.
	 */
	public int getTimer() {
		return sharedPref.getInt("count", 0);
	}

	

}// class
