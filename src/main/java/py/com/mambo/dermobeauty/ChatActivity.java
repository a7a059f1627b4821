/*
 * Shows a hosted chat page in a WebView with JavaScript enabled, covered by a modal "Cargando..."
 * dialog until a page finishes loading.
 */
package py.com.mambo.dermobeauty;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {
    WebView webview;
    ProgressBar progressBarWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        webview = findViewById(R.id.webView);
        progressBarWebView = findViewById(R.id.progressBarWebView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        final ProgressDialog loadingDialog = ProgressDialog.show(this, "Chat", "Cargando...");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.i("override", "Processing webview url click...");
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {//finalizado
                Log.i("page finish", "Finished loading URL: " +url);
                // onPageFinished runs for each page, so isShowing guards the dismiss after the
                // first.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Errors are only logged; the loading dialog stays up until some page finishes.
                Log.e("error", "Error: " + description);
            }
        });
        webview.loadUrl("https://apps.chatdemo.example/chat/salon");
    }


}
