/*
 * Hosts a hosted payment page in the base activity's WebView, or first hands off to a card entry
 * screen when card entry is enabled and the method is "cc". PaymentPresentor receives every
 * WebView event and back press and calls back through the PaymentView methods implemented here.
 * Injected JavaScript reads the result form and the cancel link, and sends them back through the
 * HtmlViewer bridge (WebViewBodyReader). The presenter is created only in activateWebview, so
 * paymentPresentor stays null while the card screen is in front. A page-load flag and the last
 * finished URL are shared with the WebView client.
 */
package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.PaymentBaseActivity;
import com.obsaria.sdk.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

public class PaymentActivity extends PaymentBaseActivity implements PaymentView {

    private static final String TAG = "PaymentActivity";
    private String paymentURL;
    /**
     * Set by showVerifying; once true, onPageFinished no longer updates loadedURL or notifies the
     * presenter.
     */
    private boolean interrupt = false;
    private boolean triggerReturnUrl;
    /**
     * Normalised by Utils.validateMerchantReturnURL; used, without query parameters, as the
     * substring that shouldInterceptRequest matches against.
     */
    private String merchantReturnURL = "";
    /**
     * URL of the last page that finished loading before verification started; passed to onExit
     * from the exit dialog.
     */
    private String loadedURL = "";
    /**
     * Filled from the bridge by getCancelURL; stays empty if that script never reports a link.
     */
    private String cancelLink = "";

    //JS
    String formContentScript = "function getFormContent(formName) {" +
                                    "var form = document.getElementsByName(formName)[0];" +
                                        "if (typeof form != \"undefined\") {" +
                                        "return form.innerHTML;}" +
                                    "return '';}";

    /**
     * Maps each input of the named form to name -> value and returns it as JSON, or an empty
     * string if the form is absent. Because it loops from last to first, the first input wins for
     * duplicate names: inputs a=1 then a=2 yield {"a":"1"}.
     */
    String returnScript = "function convertFormToJson(formName) {" +
                                "if (typeof document.forms[formName] != \"undefined\") {" +
                                    "var inputs = document.forms[formName].getElementsByTagName('input');" +
                                    "var resultObj = {};" +
                                    "for (var i = inputs.length - 1; i >= 0; i--) {resultObj[inputs[i].name] = inputs[i].value;" +
                                    "}" +
                                    "return JSON.stringify(resultObj);} return ''}";

    /**
     * Replaces window.close so that a page closing itself instead navigates to the eghl:close_pop
     * URL.
     */
    String closeScript = "window.close = function (close) {" +
                            "return function (url, name, features){" +
                                "return window.location = \"eghl:close_pop\";" +
                            "};" +
                        "}(window.open);";


    String exitTitle = "";
    String exitMessage = "";
    PaymentPresentor paymentPresentor;

    /**
     * True while the card entry screen was started instead of the WebView flow; onDestroy uses it
     * to skip the presenter, which has not been created yet.
     */
    private boolean ccPageOpened = false;

    private Bundle bundle;

    /**
     * Reads the launch extras, which must be present; PymtMethod must also be present when
     * cardPageEnabled is true. The comparison with "cc" ignores case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getIntent().getExtras();

        boolean cardPageEnabled = bundle.getBoolean("cardPageEnabled");
        String paymentMethod = bundle.getString("PymtMethod");

        if (cardPageEnabled && paymentMethod.equalsIgnoreCase("cc")) {
            startCardEntryActivity(bundle, this);
            ccPageOpened = true;
        }
        else{
            activateWebview(bundle);
        }
    }

    /**
     * Entry point to the WebView flow, from onCreate or from the card screen's result. The
     * presenter must exist before initView, because the client and bridge call it. onWebViewReady
     * runs last so that the exit texts and return-URL settings are in place before the presenter
     * starts loading. A missing or empty ExitTitle or ExitMessage falls back to the string
     * resources.
     */
    public void activateWebview(Bundle params) {
        ccPageOpened = false;

        paymentPresentor = new PaymentPresentor(this, this, params);
        initView();

        exitTitle = params.getString("ExitTitle");
        exitMessage = params.getString("ExitMessage");
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
        merchantReturnURL = Utils.validateMerchantReturnURL(params.getString("MerchantReturnURL"));

        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }

        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        paymentPresentor.onWebViewReady();
    }

    /**
     * Does not call super, so the back key never closes the activity directly; the presenter
     * decides, and currently shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        paymentPresentor.onBackPress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        getWebView().setWebViewClient(new PaymentWebViewClient());
        getWebView().addJavascriptInterface(new WebViewBodyReader(), "HtmlViewer");
        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    /**
     * Also freezes onPageFinished handling through interrupt; the flag is never reset in this
     * class.
     */
    @Override
    public void showVerifying() {
        interrupt = true;
        showProgress();
        getProgressText().setText(R.string.eghl_verification_message);
    }

    @Override
    public void showInProgress() {
        Toast.makeText(PaymentActivity.this, R.string.eghl_prevent_back_toast_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Exit hands the last loaded URL and
     * any cancel link to the presenter; Cancel only logs.
     */
    @Override
    public void showExitDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;
        alertDialogBuilder.setTitle(exitTitle);

        alertDialogBuilder.setMessage(exitMessage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        paymentPresentor.onExit(loadedURL, cancelLink);
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ELogger.d(TAG, "onCancel back confirmation : ");
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public void showNoNetworkToast() {
        Toast.makeText(PaymentActivity.this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * When the card screen was opened, paymentPresentor is null, so only the WebView cache is
     * cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        if(!ccPageOpened){
            paymentPresentor.cleanUp();
        }else{
            getWebView().clearCache(true);
        }
    }

    @Override
    public void showPage() {
        showWebView();
    }

    @Override
    public void loadPage(String urlToLoad) {
        getWebView().loadUrl(urlToLoad);
    }

    @Override
    public void readContentResult(WebView webView) {
        readJSONResult(webView);
    }

    @Override
    public void stopLoading(WebView webView) {
        webView.stopLoading();
    }

    @Override
    public void goBack(WebView webView) {
        webView.goBack();
    }

    @Override
    public void readCancelURL(WebView webView) {
        readCancelURl(webView);
    }

    /**
     * Reads the href of the element with id "acancel" into cancelLink through the bridge. If there
     * is no such element, the script throws before calling getCancelURL.
     */
    private void readCancelURl(WebView webView) {
        webView.loadUrl("javascript:window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href);");
    }

    /**
     * May be called from the JavaScript bridge thread, for example through getResult -> presenter.
     * WebView calls must run on the main thread, so stopLoading is posted when off it. With
     * clearPage true the page is left loading. The result is set before finishing.
     */
    @Override
    public void finish(int resultCode, Intent data, boolean clearPage) {
        ELogger.d(TAG, "finish: " + clearPage);

        if (!clearPage) {

            if(Looper.myLooper() == Looper.getMainLooper()){
                getWebView().stopLoading();

            }else{
                getWebView().post(new Runnable() {

                    @Override
                    public void run() {
                        getWebView().stopLoading();
                    }
                });
            }



        }

        setResult(resultCode, data);
        finish();
    }

    @Override
    public void paymentExpired() {
        Toast.makeText(PaymentActivity.this, "Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void timeoutStarted() {
    }

    /**
     * Both buttons cancel the handler, so the page behind the SSL error never loads from this
     * dialog.
     */
    @Override
    public void showSslDialogError(final SslErrorHandler handler) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;

        alertDialogBuilder.setTitle(R.string.eghl_ssl_error_dialog_title);

        alertDialogBuilder.setMessage(R.string.eghl_ssl_error_dialog_message);
        alertDialogBuilder.setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });


        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void injectClosePopupScript(WebView view) {
        view.loadUrl("javascript: " + closeScript);
    }

    @Override
    public void waitForGateway() {
        Toast.makeText(PaymentActivity.this, R.string.eghl_masterpass_prevent_exit, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards page lifecycle and errors to the presenter, and answers merchant return URL
     * requests locally when TriggerReturnURL is false.
     */
    private class PaymentWebViewClient extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted: PAGE STARTED");
            paymentPresentor.onPageStarted(view,url);
        }

        public void onPageFinished(WebView view, String url) {
            ELogger.d(TAG, "onPageFinished: " + url);
            ELogger.d(TAG, "onPageFinished: interrupt:" + interrupt);
            // After verification starts, later page loads are ignored, so loadedURL keeps the page
            // shown before verification.
            if (interrupt)return;
            loadedURL = url;
            paymentPresentor.onPageFinished(view,url);
        }

        public void onReceivedError(WebView wv, int err, String description, final String site) {
            ELogger.e(TAG, "onReceivedError: " + err + ":: description: " + description);
            paymentPresentor.onReceivedError(wv, err, description, site);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            ELogger.e(TAG, "onReceivedSSLError: " + error.toString());
            paymentPresentor.onReceivedSslError(view, handler, error);

        }

        /**
         * For &lt; 7.0
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Matches when the request URL without parameters contains the merchant return URL
            // without parameters. The page then receives placeholder text instead of the merchant
            // page.
            if (!triggerReturnUrl && Utils.getURLWithoutParameters(url).contains(Utils.getURLWithoutParameters(merchantReturnURL))) {
                return getUtf8EncodedWebResourceResponse(new StringBufferInputStream("In progress..."));
            }

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * For &gt;= 7.0
         */
        @TargetApi(24)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Same match as the string overload, but serves the bundled sdk.html asset instead.
            if (!triggerReturnUrl && Utils.getURLWithoutParameters(request.getUrl().toString()).contains(Utils.getURLWithoutParameters(merchantReturnURL))) {
                return getWebResourceResponseFromAsset();
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Returns null if the asset cannot be opened; WebView then loads the request normally.
         */
        private WebResourceResponse getWebResourceResponseFromAsset(){
            try {
                return getUtf8EncodedWebResourceResponse(getAssets().open("sdk.html"));
            } catch (IOException e) {
                //Do Nothing
            }
            return null;
        }

        private WebResourceResponse getUtf8EncodedWebResourceResponse(InputStream data){
            return new WebResourceResponse("text/css", "UTF-8", data);
        }
    }


    /**
     * JavaScript must be loaded on the main thread. When called off it, the work is posted and
     * uses getWebView() rather than the passed view.
     */
    private void readJSONResult(final WebView webView) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            ELogger.e(TAG, "Run js w/d thread");
            loadReturnScript(webView);

        }else{
            ELogger.e(TAG, "Run js In thread");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    loadReturnScript(getWebView());
                }
            });
        }

    }

    /**
     * Defines both helper functions and calls getResult with the JSON of frmProcessPayment and its
     * inner HTML; empty strings are passed when the form is missing. The cache is cleared right
     * after the script is queued.
     */
    private void loadReturnScript(WebView webView){
        webView.loadUrl("javascript: " + returnScript + ";" + formContentScript +
                ";window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))");
        webView.clearCache(true);
    }

    /**
     * Exposed to page scripts as window.HtmlViewer. Its methods run on a WebView background
     * thread, not the main thread.
     */
    public class WebViewBodyReader {

        @JavascriptInterface
        public void getCancelURL(String cancelLinkReturned) {
            ELogger.d(TAG, "cancelURL read: " + cancelLinkReturned);
            cancelLink = cancelLinkReturned;
        }

        @JavascriptInterface
        public void getResult(String resultReturned, String htmlContent) {
            ELogger.d(TAG, "content read: " + resultReturned + " content " + htmlContent);

            paymentPresentor.onReadReturned(resultReturned, htmlContent);

        }

    }

    /**
     * Passes all launch extras on to CardEntryActivity; onActivityResult receives its result.
     */
    private void startCardEntryActivity (Bundle initParams, Activity context){
        Intent intent = new Intent(context, CardEntryActivity.class);
        intent.putExtras(initParams);
        context.startActivityForResult(intent, 322);
    }

    /**
     * Result code -999 is passed straight back to this activity's caller. Any other result
     * restarts the flow in the WebView with the extras the card screen returned. This path assumes
     * data is non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        ELogger.d(TAG, "Payment Activity-onActivityResult: " + requestCode);

        switch (resultCode){
            case -999:
                setResult(-999, data);
                finish();
                break;
            default:
                activateWebview(data.getExtras());
                break;
        }
    }
}
