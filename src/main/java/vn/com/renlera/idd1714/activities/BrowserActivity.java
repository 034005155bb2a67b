/*
 * Shows a web page inside tab 4, loading the URL from the "url" intent extra each time the
 * activity resumes. onNewIntent only replaces mUrl, so a new page loads on the next onResume. A
 * spinner dialog follows loading progress and closes at 100, and history is cleared once the
 * requested page itself has finished. Back first closes the dialog, then walks back through
 * WebView history, and only then returns to the settings list.
 */
package vn.com.renlera.idd1714.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import vn.com.renlera.idd1714.R;

public class BrowserActivity extends TabsWrapperActivity {
	private WebView mWebView;
	private ProgressDialog pdDialog;
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.browser);

		mLayoutBack.setVisibility(View.VISIBLE);
		mBtnBack.setBackgroundResource(R.drawable.ic_back);

		// Tab 4 is marked here and again in every onResume, so the tab stays selected when the
		// activity comes back to the front.
		this.setCurrentSelectedTab(4);

		pdDialog = new ProgressDialog(BrowserActivity.this);
		pdDialog.setTitle("Please wait...");
		pdDialog.setMessage("Loading...");
		pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdDialog.setMax(100);
		pdDialog.setProgress(0);

		mUrl = this.getIntent().getStringExtra("url");

		mLayoutBack.setOnClickListener(mBackBtnClickAction);
		mBtnBack.setOnClickListener(mBackBtnClickAction);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.requestFocus();

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				pdDialog.setProgress(progress);

				// When the page reaches 100 and is the requested URL, clearing history makes it
				// the first entry, so canGoBack is false there. TextUtils.equals also counts two
				// nulls as equal.
				if (progress == 100) {
					pdDialog.cancel();
					if (TextUtils.equals(mUrl, view.getUrl()))
						mWebView.clearHistory();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The load happens in onResume, which runs after onNewIntent.
		mUrl = intent.getStringExtra("url");
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.setCurrentSelectedTab(4);

		if (mUrl != null) {
			pdDialog.show();
		}
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBackPressed() {
		this.backActivity();
	}

	private void backActivity() {
		// The order matters: a showing dialog takes the first back press, then each press goes
		// back one page, and only an empty history leaves the screen.
		if (pdDialog != null && pdDialog.isShowing()) {
			pdDialog.dismiss();
		} else if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			Intent intent = new Intent(BrowserActivity.this,
					SettingsMainListActivity.class);
			// REORDER_TO_FRONT brings an existing settings list forward instead of stacking a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	}

	private View.OnClickListener mBackBtnClickAction = new View.OnClickListener() {
		public void onClick(View v) {
			BrowserActivity.this.backActivity();
		}
	};
}
