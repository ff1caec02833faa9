/*
 * Shows a live camera preview after the user taps the check button. On Lollipop and later it uses
 * Camera2Helper with a freshly built AutoFitTextureView, and on older releases CameraController
 * bound to the layout's SurfaceView. The button first asks AppState.isSupported; when that is
 * false it shows a full-screen dialog that offers BuyActivity or a course page in WebActivity
 * instead. setupCamera is the shared entry point: the button calls it with isCheck true so a
 * missing camera permission produces a prompt, and onResume (through refreshState) and
 * onActivityResult call it without prompting. onPause and onDestroy hand the camera back on
 * whichever path was chosen.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.ServerApi;
import com.yb.loc.util.Camera2Helper;
import com.yb.loc.util.CameraController;
import com.yb.loc.util.ViewUtils;
import com.yb.loc.view.AutoFitTextureView;

public class HoleOpenActivity extends Activity {

	private LinearLayout btnBack;
	
	private SurfaceView surfaceView;
	/**
	 * Replaced with a new instance on each refresh in setupCamera on Lollipop and later, and
	 * removed from textureParent in onPause, so a resume never reuses the previous view.
	 */
	private AutoFitTextureView textureView;
	private LinearLayout textureParent;
	/**
	 * refreshState reads the visibility of this view. In this class it is hidden only when the
	 * user accepts the camera prompt, and from then on every resume rebuilds the preview.
	 */
	private LinearLayout tipsLayout;
	
	private TextView btnCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hole_open);
        initViews();
	}

	private void initViews(){
		this.btnBack=this.findViewById(R.id.btn_left_hole_open);
		this.btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HoleOpenActivity.this.finish();
			}
		});
		this.surfaceView=this.findViewById(R.id.surfaceview_hole);
		this.textureParent=this.findViewById(R.id.texture_hole_parent);
		this.tipsLayout=this.findViewById(R.id.ll_hole_tips);

		this.btnCheck=this.findViewById(R.id.tv_open_camera_check);
		this.btnCheck.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The preview is started only when AppState reports support; otherwise the dialog
				// below replaces it.
				if(AppState.getInstance().isSupported()){
					HoleOpenActivity.this.setupCamera(true, true);
				}else{
					LayoutInflater inflater = LayoutInflater.from(HoleOpenActivity.this);
		            View currentView = inflater.inflate(R.layout.yb_unlock_pop, null);
		            // Declared final so the cancel listener can close this same dialog.
		            final Dialog holeDialog = new Dialog(HoleOpenActivity.this);
					TextView msg = currentView.findViewById(R.id.qb_unlock_pop_msg);
					msg.setText(HoleOpenActivity.this.getResources().getString(R.string.text_unlock_hole_tips));
					Button unlock=currentView.findViewById(R.id.qb_unlock_pop_button_unlock);
					unlock.setOnClickListener(new OnClickListener() {
				    	@Override
				        public void onClick(View v) {
				    		// Opens the purchase screen without closing the dialog, so the dialog
				    		// is still showing when the user comes back.
				    		Intent intent = new Intent(HoleOpenActivity.this,BuyActivity.class);
				    		HoleOpenActivity.this.startActivity(intent);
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
							Intent intent = new Intent(HoleOpenActivity.this,WebActivity.class);
							intent.putExtra("title",getString(R.string.text_hole_course_show));
							intent.putExtra("url",ServerApi.getInstance(HoleOpenActivity.this).blackCourseUrl);
							HoleOpenActivity.this.startActivity(intent);
						}
					});
					// The window is made transparent and full size, so only the inflated layout is
					// visible and it covers the screen.
					holeDialog.setContentView(currentView);
					Window dialogWindow = holeDialog.getWindow();
				    if(dialogWindow!=null){
				    	dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
				        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				    	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				    	lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				    	dialogWindow.setAttributes(lp);
				    	dialogWindow.setGravity(Gravity.CENTER);
					}
					// With these two settings the back key closes the dialog but a touch outside
					// its content does not.
					holeDialog.setCancelable(true);
					holeDialog.setCanceledOnTouchOutside(false);
					holeDialog.show();
				}
			}
		});
	}

	private void refreshState(){
		// The preview is rebuilt on resume only after the tips panel has been hidden; before that
		// the user must press the check button.
		if(tipsLayout.getVisibility()==View.GONE){
			setupCamera(true,false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same version split as setupCamera, so the helper that was bound is the one
		// paused. The texture view is removed here and setupCamera adds a new one on the next
		// resume.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Camera2Helper.getInstance(this).pause();
			if(textureParent!=null){
				textureParent.removeView(textureView);
			}
		}else{
			CameraController.getInstance(this).release();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Final teardown also follows the version split: Camera2Helper is released on Lollipop and
		// later, and CameraController is destroyed on older releases.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			Camera2Helper.getInstance(this).release();
		}else{
			CameraController.getInstance(this).destroy();
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * onActivityResult reacts only to this code, calling setupCamera with isRefresh false, which
	 * just switches which preview view is visible without binding a camera.
	 */
	private final int requestCodeActivity=10078;
	/**
	 * Declared final with a literal, so it is a constant expression; the case label in
	 * onRequestPermissionsResult needs one.
	 */
	private final int requestCodePermission=10079;

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCodeActivity==requestCode){
			setupCamera(false,false);
		}
		super.onActivityResult(requestCode,  resultCode,  data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			case requestCodePermission:{
				String msg="";
				// Only the first result is read, since the request names a single permission. A
				// grant does nothing here; the preview comes from the next onResume. A denial
				// passes the camera string plus "," to showCameraTip, and an empty or null result
				// array passes "".
				if(grantResults!=null&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
				}else{
					if(grantResults!=null&&grantResults.length>0&&grantResults[0]!=PackageManager.PERMISSION_GRANTED){
						msg=getString(R.string.str_camera)+",";
					}
					this.showCameraTip(msg);
				}
			}
			// The break sits after the case block, so a handled permission result is not also
			// passed to the superclass.
			break;
			default:{
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			}
		}
	}

	private void showCameraTip(String msg){
	}

	/**
	 * isRefresh decides whether a camera is bound or only the visible preview view is switched;
	 * isCheck decides whether a missing permission produces a prompt. From the button the call is
	 * (true, true), from onResume (true, false) and from onActivityResult (false, false).
	 */
	private void setupCamera(boolean isRefresh,boolean isCheck){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			if(textureParent!=null) {
				textureParent.setVisibility(View.VISIBLE);
			}
			if(surfaceView!=null){
				surfaceView.setVisibility(View.GONE);
			}
			try {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					String[] permissions=new String[]{
							Manifest.permission.CAMERA
					};
					// The target SDK picks the check. Apps targeting M or later use
					// ActivityCompat.checkSelfPermission. Older targets use PermissionChecker,
					// which also considers app-op state that can be revoked while the permission
					// itself stays granted.
					ApplicationInfo applicationInfo=getPackageManager().getPackageInfo(this.getPackageName(), 0).applicationInfo;
					int result=applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M? ActivityCompat.checkSelfPermission(this,permissions[0]): PermissionChecker.checkSelfPermission(this,permissions[0]);
					if(result==PackageManager.PERMISSION_GRANTED){
						// The old texture view is removed before a new one is added and bound, so
						// textureParent never holds two previews at once.
						if(textureParent!=null&&isRefresh){
							textureParent.removeView(textureView);
							textureView=new AutoFitTextureView(this);
							LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
							textureView.setLayoutParams(params);
							textureParent.addView(textureView);
							Camera2Helper.getInstance(this).bindTexture(textureView);
						}
					}else{
						// Without permission, only a button press leads to the prompt. Accepting
						// it requests CAMERA and hides the tips panel, which lets later resumes
						// rebuild the preview. Declining does nothing.
						if(isCheck){
							ViewUtils.showAlertDialog(this, getString(R.string.tips_open_camera),new OnClickListener() {
								@Override
								public void onClick(View v) {
									HoleOpenActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA},requestCodePermission);
									tipsLayout.setVisibility(View.GONE);
								}
							},new OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							});
						}
					}
				}else{
					// Below Marshmallow the permission is granted at install time, so the view is
					// rebuilt and bound without a check.
					if(textureParent!=null&&isRefresh){
						textureParent.removeView(textureView);
						textureView=new AutoFitTextureView(this);
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
						textureView.setLayoutParams(params);
						textureParent.addView(textureView);
						Camera2Helper.getInstance(this).bindTexture(textureView);
					}
				}
			}catch (Exception e2){}
		}else{
			// Before Lollipop the SurfaceView from the layout is reused instead of a fresh view,
			// and it is bound to CameraController only when isRefresh is true.
			if(textureParent!=null) {
				textureParent.setVisibility(View.GONE);
			}
			if(surfaceView!=null){
				surfaceView.setVisibility(View.VISIBLE);
				if(isRefresh) {
					try{
						CameraController.getInstance(this).bindSurface(surfaceView);
					}catch (Exception e2){}
				}
			}
		}
	}
}
