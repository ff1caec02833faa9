/*
 * Full-screen page viewer: sets the title text from the "title" extra and loads the "url" extra in
 * a WebView, with a back button that closes the screen. JavaScript stays at the WebView default,
 * which is off.
 */
package com.yb.loc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fkb.take.R;

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_web);
		this.findViewById(R.id.btn_left_web).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		((TextView)this.findViewById(R.id.tv_web_title)).setText(getIntent().getStringExtra("title"));
		WebView webView=this.findViewById(R.id.webview_web);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The client is set before loading, so redirects of this first load also stay in the
		// WebView.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
