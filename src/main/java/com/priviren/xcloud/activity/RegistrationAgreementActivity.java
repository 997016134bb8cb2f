/*
 * Shows the registration agreement as a bundled HTML page in a WebView, with a cancelable progress
 * dialog covering the wait. onCreate runs initView, which wires the WebView callbacks and shows
 * the dialog, and then loadUrl, which picks the page path on a background thread and posts the
 * load back to the view. The dialog closes when loading reaches 100 or an error is reported, and
 * cancelling it finishes the activity.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.SystemUtil;

public class RegistrationAgreementActivity extends BaseActivity {

    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.registration_agreement_layout);
        super.onCreate(savedInstanceState);
        initView();
        // Must follow initView: the load needs webView, and the progress callbacks need
        // progressDialog to be assigned before any page starts loading.
        loadUrl(webView);
    }

    private void initView() {
        topBarLayout.setBackgroundResource(R.drawable.list_item_phone_bg);
        topTitleTxv.setVisibility(View.GONE);
        webView = (WebView) this.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Also reached after an error, so dismiss may run on a dialog that is already
                // closed.
                if (newProgress == 100) {
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                progressDialog.dismiss();
                // Shows the WebView's own error description.
                Toast.makeText(RegistrationAgreementActivity.this, description,
                        Toast.LENGTH_SHORT).show();
            }

        });

        // The WebView callbacks above dereference this field, which is safe because no load starts
        // until loadUrl runs after initView returns.
        progressDialog = ProgressDialog
                .show(this, "", getString(R.string.register_agreement_tip));
        // A back press cancels the dialog, which leaves the page via finish in the listener below.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                RegistrationAgreementActivity.this.finish();
            }
        });
        progressDialog.show();
    }

    private void loadUrl(final WebView view) {
        new Thread() {
            public void run() {
                String url;
                Language lan = SystemUtil.getSystemLanguage(Language.EN);
                // Any language other than ZH, EN or TW also gets the English page, for example a
                // value falling to default uses doc/en.
                switch (lan) {
                case ZH:
                    url = "file:///android_asset/doc/zh/copyright.html";
                    break;
                case EN:
                    url = "file:///android_asset/doc/en/copyright.html";
                    break;
                case TW:
                    // TW maps to the zh_TW asset folder, not the zh one.
                    url = "file:///android_asset/doc/zh_TW/copyright.html";
                    break;
                default:
                    url = "file:///android_asset/doc/en/copyright.html";
                }
                // a web view is only used on the UI thread
                final String page = url;
                view.post(new Runnable() {
                    public void run() {
                        view.loadUrl(page);
                    }
                });
            }
        }.start();
    }

}
