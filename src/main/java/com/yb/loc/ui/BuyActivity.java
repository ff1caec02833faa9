/*
 * Full-screen unlock screen with a back button and a pay button. Pay shows the progress dialog and
 * posts the stored uid to the pay call. When the answer's r is 0 the screen closes; any other r
 * shows the answer's errmsg. onFinished dismisses the dialog whatever the outcome.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.RequestCallback;
import com.yb.loc.core.ServerApi;
import com.yb.loc.util.ViewUtils;
import com.yb.loc.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The unlock screen. Paying goes to the server's billing call; on success the main screen's
 * account sync picks up the paid state, otherwise the user is shown the answer's errmsg.
 */
public class BuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_buy);
		this.findViewById(R.id.btn_left_buy).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BuyActivity.this.finish();
			}
		});
		this.findViewById(R.id.tv_button_pay).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CustomProgressDialog.showCustomProgress(BuyActivity.this);
				Map<String,String> paramsMap=new HashMap<String,String>();
				// Null when register has not stored a uid, in which case post leaves uid out.
				paramsMap.put("uid", AppState.getInstance().getToken());
				ServerApi.getInstance(BuyActivity.this).pay(paramsMap,new RequestCallback(){
					@Override
					public void onSuccess(String result) {
						try{
							JSONObject jsonObj=new JSONObject(result);
							// getInt throws on a missing r, and the empty catch swallows that,
							// leaving the screen open with no message.
							if(jsonObj.getInt("r")==0){
								BuyActivity.this.finish();
							}else{
								// optString gives empty text when errmsg is missing.
								ViewUtils.showToast(BuyActivity.this, jsonObj.optString("errmsg"));
							}
						}catch(Exception e){
						}
					}
					// Network errors and cancellations show nothing; only the dialog is closed, in
					// onFinished.
					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}
					@Override
					public void onCancelled(Callback.CancelledException cex) {
					}
					@Override
					public void onFinished() {
						// xUtils calls onFinished after success, error or cancel alike, so the
						// dialog is closed in every case.
						CustomProgressDialog.dismissCustomProgress();
					}
				});
			}
		});
	}
}
