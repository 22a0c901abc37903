/*
 * Runs the Twitch OAuth implicit-grant login in a WebView and passes the outcome to the shared
 * TwitchStream model. onCreate reads the client id, redirect URI and scope from resources, and
 * onCreateView builds the authorize URL and loads it. The WebViewClient catches navigation to the
 * redirect URI so that parseAuthenticationResponse can pull the token or the error out of it. The
 * same client switches between a full-screen loader for the first page, a small progress bar for
 * later pages, and an error view with a retry button.
 */
package com.calnorel.gusher.twitch;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;

public class TwitchAuthFragment extends Fragment {

    private static final String TAG = "gsh_" + TwitchAuthFragment.class.getSimpleName();

    private WebView webView;
    private TextView loadingText;
    private TextView errorText;
    private TextView errorTipText;
    private Button retryButton;
    private ProgressBar progressBar;
    private ProgressBar smallProgressBar;

    /**
     * These are set in onCreate; getAuthUrl and the redirect check read them, so they must be set
     * before onCreateView loads the page.
     */
    private String clientId;
    private String redirectUri;
    private String scope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientId = getString(R.string.twitch_client_id);
        redirectUri = getString(R.string.twitch_redirect_uri);
        scope = getString(R.string.twitch_scope);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_twitch_auth, container, false);

        webView = v.findViewById(R.id.webView);
        progressBar = v.findViewById(R.id.progressBar);
        smallProgressBar = v.findViewById(R.id.smallProgressBar);
        loadingText = v.findViewById(R.id.loadingText);
        errorText = v.findViewById(R.id.errorText);
        errorTipText = v.findViewById(R.id.errorTipText);
        retryButton = v.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoad();
            }
        });

        // The clients are attached before loadUrl so that the first page's start, progress and
        // redirect callbacks all reach them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(getAuthUrl());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView(getActivity(), "Twitch Auth");
    }

    /**
     * Hides the error views but leaves the WebView hidden; onPageStarted clears isErrorPage, so
     * onPageFinished shows the WebView again if the reload succeeds.
     */
    private void retryLoad() {
        errorText.setVisibility(View.GONE);
        errorTipText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        webView.loadUrl(getAuthUrl());
    }

    public String getAuthUrl() {

        // response_type=token asks for the token in the redirect's URL fragment.
        // appendQueryParameter percent-encodes each value, so the redirect URI's ':' and '/' are
        // sent encoded.
        return Uri.parse("https://id.twitch.tv/oauth2/authorize?response_type=token")
                .buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", scope)
                .build()
                .toString();
    }

    private WebViewClient webViewClient = new WebViewClient() {

        // firstPageFinished picks the full-screen loader for the first page only. isErrorPage
        // keeps the WebView hidden when an error was reported during the current load.
        private boolean firstPageFinished = false;
        private boolean isErrorPage = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any other URL, including the login pages, loads normally because false is returned.
            // Returning true for the redirect keeps the WebView from requesting the redirect URI
            // itself.
            if (url == null || !url.startsWith(redirectUri)) {
                return false;
            }

            Log.i(TAG, "Authorization response received");

            parseAuthenticationResponse(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (firstPageFinished) {
                smallProgressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
            }
            isErrorPage = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (firstPageFinished) {
                smallProgressBar.setVisibility(View.GONE);
            } else {
                firstPageFinished = true;
                Log.i(TAG, "Login page load finished");
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }
            // The WebView is revealed only after a finished load that reported no error since its
            // onPageStarted.
            if (webView.getVisibility() != View.VISIBLE && !isErrorPage) {
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "Error loading page " + errorCode + " " + description);

            webView.setVisibility(View.GONE);

            isErrorPage = true;

            errorText.setVisibility(View.VISIBLE);
            errorTipText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress updates are dropped while the view field is unset.
            if (smallProgressBar == null) {
                return;
            }

            smallProgressBar.setProgress(progress);
        }
    };

    private void parseAuthenticationResponse(String url) {
        // The WebView callback can arrive after the fragment is detached, when there is no
        // Activity from which to get the model.
        if (getActivity() == null) {
            Log.e(TAG, "Received response after detaching");
            return;
        }

        TwitchStream model = TwitchStream.getOrCreate(getActivity());

        Uri uri = Uri.parse(url);
        // The implicit grant returns its values after '#'. For example, the fragment
        // "access_token=abc&scope=chat_login" yields accessToken "abc" and scope "chat_login" once
        // it is wrapped as a query below.
        String fragment = uri.getFragment();

        String accessToken = null;
        String scope = null;
        String error = null;
        String errorText = null;

        if (fragment != null) {
            // Wrapping the raw fragment as an encoded query lets getQueryParameter split and
            // decode its key=value pairs.
            Uri fragmentUri = new Uri.Builder().encodedQuery(fragment).build();

            accessToken = fragmentUri.getQueryParameter("access_token");
            scope = fragmentUri.getQueryParameter("scope");
            error = fragmentUri.getQueryParameter("error");
            errorText = fragmentUri.getQueryParameter("error_description");
        }

        // Success needs both a token and a scope. Otherwise an error found in the fragment is
        // used; if there is none, the redirect's query is checked, so "?error=access_denied" is
        // reported too. Both values may still be null when the redirect carries neither.
        if (accessToken == null || scope == null) {
            if (error == null) {
                error = uri.getQueryParameter("error");
                errorText = uri.getQueryParameter("error_description");
            }

            Log.w(TAG, "Authorization error: " + error + " " + errorText);
            model.setAuthorizationError(error, errorText);
        } else {
            Log.i(TAG, "Authorized");
            model.setAuthorized(accessToken, scope);
        }
    }
}
