/*
 * Shows one page in a WebView under a title bar; the title and the address both come from the
 * starting intent.
 */
package com.quamevio.dair.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamevio.dair.R;
import com.quamevio.dair.view.CommonTitleBar;

/**
 * Shows a web page: the title comes from EXTRA_TITLE, the address from the intent's data.
 */
public class WebActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "com.quamevio.dair.EXTRA_TITLE";

    private CommonTitleBar title_bar;
    private WebView web_view;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_web);
        title_bar = $(R.id.title_bar);
        web_view = $(R.id.web_view);
    }

    @Override
    protected void initData() {
        title_bar.setTitleText(getIntent().getStringExtra(EXTRA_TITLE));
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        web_view.setWebViewClient(new WebViewClient());
        // Without intent data, the view stays blank.
        if (getIntent().getData() != null) {
            web_view.loadUrl(getIntent().getData().toString());
        }
    }

    @Override
    protected void bindEvent() {

    }
}
