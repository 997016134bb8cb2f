/*
 * Shows the registration agreement as a local HTML page in a WebView, choosing the page by system
 * language. A progress dialog appears while the page loads; it is dismissed when loading reaches
 * 100 percent or fails, and cancelling it closes the screen. The URL is chosen on a background
 * thread and handed to the WebView through post, so the load itself runs on the UI thread.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class RegistrationAgreementActivity extends BaseXCloudActivity
{
    private WebView webView;
    private XProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.registration_agreement_layout);
        super.onCreate(savedInstanceState);
        
        initView();
        loadUrl(webView);
    }

    private void initView()
    {
        topTitleTxv.setText(getString(R.string.xcloud_registration_agreement_title));
        
        webView = (WebView) findViewById(R.id.webView);
        // Depends on progressDialog, which is assigned further down in initView; loadUrl starts
        // only after initView returns, so the field is set before any progress arrives.
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (newProgress == 100)
                    progressDialog.dismiss();
                
                super.onProgressChanged(view, newProgress);
            }
        });
        
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri marketUri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);  
                startActivity(intent); 
                return true;
            }
           
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // On a load error the dialog is closed and the WebView's error description appears
                // as a toast; the screen stays open.
                progressDialog.dismiss();
                XToast.showToast(description, Toast.LENGTH_SHORT);
            }
        });
        
        progressDialog = XProgressDialog.show(this, getString(R.string.register_agreement_tip));
        progressDialog.setCancelable(true);
        // Cancelling the dialog, for example with Back while the page loads, finishes this screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                RegistrationAgreementActivity.this.finish();
            }

        });
        progressDialog.show();
    }
    
    private void loadUrl(final WebView view)
    {
        new Thread(){
            public void run()
            {
                String url;
                // Maps the system language to an asset folder: ZH to zh, TW to zh_TW, and EN or
                // any other value to en.
                Language language = SystemUtil.getSystemLanguage(Language.EN);
                switch(language)
                {
                    case ZH:
                        url = "file:///android_asset/doc/zh/copyright.html";
                        break;
                    case EN:
                        url = "file:///android_asset/doc/en/copyright.html";
                        break;
                    case TW:
                        url = "file:///android_asset/doc/zh_TW/copyright.html";
                        break;
                    default:
                        url = "file:///android_asset/doc/en/copyright.html";
                        break;
                }
                // A WebView may only be used on the UI thread.
                final String pageUrl = url;
                view.post(new Runnable()
                {
                    public void run()
                    {
                        view.loadUrl(pageUrl);
                    }
                });
            }
        }.start();
    }
}
