/*
 * Fills the whole activity with a WebView, sets the title from the "title" extra, and loads the
 * URL from the "url" extra.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the "url" extra under the title whose string resource id is the "title" extra.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		// If there is no "title" extra, the app name's string resource is used as the title.
		setTitle(getIntent().getIntExtra("title", R.string.app_name));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
