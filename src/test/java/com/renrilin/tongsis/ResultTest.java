/*
 * Starts the Result activity with an intent and checks that it shows the bitmap passed as the
 * "result_img" extra and that its back control finishes it. With no extra, the image view still
 * holds a drawable, but one without a bitmap.
 */
package com.renrilin.tongsis;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	private static Result start(Intent intent) {
		return Robolectric.buildActivity(Result.class, intent).setup().get();
	}

	@Test
	public void showsPassedBitmapAndBackFinishes() {
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Result.class)
				.putExtra("result_img", bitmap);
		Result result = start(intent);
		// The very bitmap object put into the intent is the one displayed.
		assertSame(bitmap, ((BitmapDrawable) result._resultIMG.getDrawable()).getBitmap());
		result._back.performClick();
		assertTrue(result.isFinishing());

		Result empty = start(new Intent(RuntimeEnvironment.getApplication(), Result.class));
		assertNull(((BitmapDrawable) empty._resultIMG.getDrawable()).getBitmap());
	}
}
