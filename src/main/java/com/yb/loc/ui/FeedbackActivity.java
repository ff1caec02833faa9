/*
 * Full-screen form that sends the user's typed text to the server and closes once the server
 * accepts it. The submit listener rejects empty input with a toast. Otherwise it shows a progress
 * dialog and posts the text under the key "content" through ServerApi.submitFeedback. The callback
 * reads the JSON reply: r equal to 0 gives a success toast and finishes, r equal to -1 shows
 * errmsg when present, and onFinished closes the dialog. The back button only finishes the
 * activity, and the other lifecycle overrides forward to the superclass.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.RequestCallback;
import com.yb.loc.core.ServerApi;
import com.yb.loc.util.StringUtils;
import com.yb.loc.util.ViewUtils;
import com.yb.loc.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class FeedbackActivity extends Activity {

	private LinearLayout btnBack;
	
	private EditText etFeedback;
	
	private TextView btnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the framework rejects
		// window features once content is set, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_feedback);
        initViews();
	}
	
	private void initViews(){
		this.btnBack=this.findViewById(R.id.btn_left_feedback);
		this.btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		
		this.etFeedback=this.findViewById(R.id.et_hole_feedback);
		
		this.btnSubmit=this.findViewById(R.id.tv_button_feedback);
		this.btnSubmit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String feedbackStr=FeedbackActivity.this.etFeedback.getText().toString();
				// Emptiness is judged by StringUtils.isEmpty; when it reports empty, no dialog
				// appears and no request is made.
				if(StringUtils.isEmpty(feedbackStr)){
					ViewUtils.showToast(FeedbackActivity.this, FeedbackActivity.this.getString(R.string.text_please_input_feedback));
					return;
				}
				// This dialog is closed only in onFinished below, so every reply path depends on
				// that callback to clear it.
				CustomProgressDialog.showCustomProgress(FeedbackActivity.this);
				Map<String,String> paramsMap=new HashMap<String,String>();
				// The server receives the raw field text under the single key "content"; no other
				// parameters are added here.
				paramsMap.put("content", feedbackStr);
				ServerApi.getInstance(FeedbackActivity.this).submitFeedback(paramsMap,new RequestCallback(){
					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						// A failed request only shows a toast; the typed text stays in the field,
						// so the user can press submit again.
						ViewUtils.showToast(FeedbackActivity.this, FeedbackActivity.this.getString(R.string.text_submit_fail));
					}
					@Override
					public void onCancelled(Callback.CancelledException cex) {	
					}
					@Override
					public void onFinished() {
						CustomProgressDialog.dismissCustomProgress();
					}
					@Override
					public void onSuccess(String result) {
						try{
							// Example replies: {"r":0} gives the success toast and closes the
							// screen; {"r":-1,"errmsg":"x"} shows "x"; {"r":-1} or {"r":2} or a
							// reply without r shows nothing and leaves the screen open.
							if(StringUtils.isNotEmpty(result)){
								JSONObject jsonObj=new JSONObject(result);
								if(jsonObj.has("r")){
									int code=jsonObj.getInt("r");
									// Starts empty so that r equal to -1 without errmsg shows no
									// toast at all.
									String message="";
									if(jsonObj.has("errmsg")){
										message=jsonObj.getString("errmsg");
									}
									if(code==0){
										ViewUtils.showToast(FeedbackActivity.this, FeedbackActivity.this.getString(R.string.text_submit_success));
										FeedbackActivity.this.finish();
									}else if(-1==code){
										if(StringUtils.isNotEmpty(message)){
											ViewUtils.showToast(FeedbackActivity.this, message);
										}
									}
								}
							}
						}catch(Exception e){
							
						}
					}
				});
			}
		});
	}
	
	private void handleIntent(){
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest launch intent
		// instead of the one that created the activity.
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
		super.onActivityResult(requestCode, resultCode, data);
	}
}
