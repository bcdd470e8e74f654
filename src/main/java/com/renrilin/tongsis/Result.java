/*
 * Shows a bitmap passed in the launching Intent's "result_img" extra and goes back when its button
 * is tapped.
 */
package com.renrilin.tongsis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class Result extends Activity {
	public ImageView _resultIMG;
	public Button _back;
	public Bundle _get;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		
		_back = findViewById(R.id.back_button);
		_resultIMG = findViewById(R.id.result_img);
		
		
		// The value is null if the extra is absent, leaving the image view empty.
		Bitmap _bmp = getIntent().getParcelableExtra("result_img");
		
		_resultIMG.setImageBitmap(_bmp);
		
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts like the system back key.
				onBackPressed();
			}
		});
	}
}
