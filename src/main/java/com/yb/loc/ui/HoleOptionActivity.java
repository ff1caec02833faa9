/*
 * Menu screen whose rows each open another part of the app: purchase, course page, camera check,
 * guide, user agreement, privacy policy, feedback and update check. The rows are wired only when a
 * network connection exists. Otherwise an alert is shown whose button finishes the activity. The
 * pages in WebActivity all get a "title" extra and a "url" extra, with the url read from a
 * ServerApi field. The guide row is checked with AppState.isSupported before launch and falls back
 * to the same unlock dialog that HoleOpenActivity uses. The lifecycle overrides only forward to
 * the superclass.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.ServerApi;
import com.yb.loc.util.AppUpdater;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.ViewUtils;

public class HoleOptionActivity extends Activity {

	private LinearLayout btnBack;
	private RelativeLayout rlUserInfo;
	private TextView tvUserId;
	private RelativeLayout rlUnlock;
	private RelativeLayout rlCourse;
	private RelativeLayout rlCheck;
	private RelativeLayout rlGuide;
	private RelativeLayout rlAgreement;
	private RelativeLayout rlPrivacy;
	private RelativeLayout rlFeedback;
	private RelativeLayout rlCheckUpdate;
	private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hole_option);
		// Network state is checked once, at creation. Without a connection initViews never runs,
		// so no row gets a listener and the alert's button is the only way off this screen.
		if (AppUtils.isNetworkConnected(this)){
			initViews();
		}else{
			ViewUtils.showAlertDialog(this, getString(R.string.text_not_connect_network), new OnClickListener() {
				@Override
				public void onClick(View v) {
					HoleOptionActivity.this.finish();
				}
			});
		}
	}

	private void initViews(){
		this.btnBack=this.findViewById(R.id.btn_left_hole_option);
		this.btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HoleOptionActivity.this.finish();
			}
		});

		this.rlUserInfo=this.findViewById(R.id.rl_hole_option_uinfo);
		this.tvUserId=this.findViewById(R.id.tv_hole_option_uinfo_uid);
		// The user id line shows the token held by AppState.
		this.tvUserId.setText(AppState.getInstance().getToken());

		this.rlUnlock=this.findViewById(R.id.rl_hole_option_unlock);
		this.rlUnlock.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoleOptionActivity.this,BuyActivity.class);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlCourse=this.findViewById(R.id.rl_hole_option_course);
		this.rlCourse.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// WebActivity reads its page from the "title" and "url" extras. The agreement and
				// privacy rows below use the same pair with other ServerApi fields.
				Intent intent = new Intent(HoleOptionActivity.this,WebActivity.class);
				intent.putExtra("title",getString(R.string.text_hole_course));
				intent.putExtra("url",ServerApi.getInstance(HoleOptionActivity.this).blackCourseUrl);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlCheck=this.findViewById(R.id.rl_hole_option_check);
		this.rlCheck.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The camera check screen opens without a support check here, because
				// HoleOpenActivity checks isSupported itself when its button is tapped.
				Intent intent = new Intent(HoleOptionActivity.this,HoleOpenActivity.class);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlGuide=this.findViewById(R.id.rl_hole_option_guide);
		this.rlGuide.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The guide row is checked before launch, so an unsupported state never reaches
				// HoleGuideActivity and gets the unlock dialog instead.
				if(AppState.getInstance().isSupported()){
					Intent intent = new Intent(HoleOptionActivity.this,HoleGuideActivity.class);
					HoleOptionActivity.this.startActivity(intent);
				}else{
					LayoutInflater inflater = LayoutInflater.from(HoleOptionActivity.this);
					View currentView = inflater.inflate(R.layout.yb_unlock_pop, null);
					// Declared final so the cancel listener can close this same dialog.
					final Dialog holeDialog = new Dialog(HoleOptionActivity.this);
					TextView msg = currentView.findViewById(R.id.qb_unlock_pop_msg);
					msg.setText(HoleOptionActivity.this.getResources().getString(R.string.text_unlock_guide_tips));
					Button unlock=currentView.findViewById(R.id.qb_unlock_pop_button_unlock);
					unlock.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the purchase screen without closing the dialog, which is still
							// showing when the user returns.
							Intent intent = new Intent(HoleOptionActivity.this,BuyActivity.class);
							HoleOptionActivity.this.startActivity(intent);
						}
					});
					Button cancel=currentView.findViewById(R.id.qb_unlock_pop_button_cancel);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(holeDialog!=null){
								try{
									holeDialog.dismiss();
								}catch(Exception e){

								}
							}
						}
					});
					TextView seeCourse=currentView.findViewById(R.id.tv_go_see_course);
					try{
						// Underlining is done on the view's Paint, so postInvalidate is needed for
						// the text to be redrawn with it.
						seeCourse.getPaint().setUnderlineText(true);
						seeCourse.getPaint().setAntiAlias(true);
						seeCourse.postInvalidate();
					}catch(Exception e){

					}
					seeCourse.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(HoleOptionActivity.this,WebActivity.class);
							intent.putExtra("title",getString(R.string.text_hole_course_show));
							intent.putExtra("url",ServerApi.getInstance(HoleOptionActivity.this).blackCourseUrl);
							HoleOptionActivity.this.startActivity(intent);
						}
					});
					holeDialog.setContentView(currentView);
					Window dialogWindow = holeDialog.getWindow();
					if(dialogWindow!=null){
						// A transparent, full-size window leaves only the inflated layout visible,
						// covering the screen.
						dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.MATCH_PARENT;
						dialogWindow.setAttributes(lp);
						dialogWindow.setGravity(Gravity.CENTER);
					}
					// The back key closes the dialog, but touches outside its content are ignored.
					holeDialog.setCancelable(true);
					holeDialog.setCanceledOnTouchOutside(false);
					holeDialog.show();
				}
			}
		});

		this.rlAgreement=this.findViewById(R.id.rl_hole_option_agreement);
		this.rlAgreement.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoleOptionActivity.this,WebActivity.class);
				intent.putExtra("title",getString(R.string.text_user_agreement));
				intent.putExtra("url",ServerApi.getInstance(HoleOptionActivity.this).userAgreementUrl);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlPrivacy=this.findViewById(R.id.rl_hole_option_privacy);
		this.rlPrivacy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoleOptionActivity.this,WebActivity.class);
				intent.putExtra("title",getString(R.string.text_privacy_policy));
				intent.putExtra("url",ServerApi.getInstance(HoleOptionActivity.this).privacyUrl);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlFeedback=this.findViewById(R.id.rl_hole_option_feedback);
		this.rlFeedback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoleOptionActivity.this,FeedbackActivity.class);
				HoleOptionActivity.this.startActivity(intent);
			}
		});

		this.rlCheckUpdate=this.findViewById(R.id.rl_hole_option_chkupd);
		this.tvVersion=this.findViewById(R.id.tv_cur_version);
		// The label and version name are joined inside parentheses; for example, a label L and
		// version name 1.2 give "(L1.2)".
		this.tvVersion.setText("("+getString(R.string.text_cur_version)+AppUpdater.getVersionName(this)+")");
		this.rlCheckUpdate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The update check starts only when this row is tapped, not when the screen opens.
				AppUpdater.checkForUpdate(HoleOptionActivity.this,false);
			}
		});
	}

	private void handleIntent(){
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes later getIntent calls return the latest launch intent
		// instead of the original one.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleIntent();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,  resultCode,  data);
	}
}
