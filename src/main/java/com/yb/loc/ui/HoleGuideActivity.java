package com.yb.loc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.fkb.take.R;

/**
 * The guide to checking a room by hand, opened from the options once the account is paid.
 */
public class HoleGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_hole_guide);
		this.findViewById(R.id.btn_left_hole_guide).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HoleGuideActivity.this.finish();
			}
		});
	}
}
