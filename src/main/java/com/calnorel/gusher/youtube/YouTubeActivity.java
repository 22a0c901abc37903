/*
 * Hosts the YouTube broadcast screen: it shows LiveEventFragment, switches the attached streaming
 * service to YouTube, and manages the Google account. With no account it opens the account picker
 * and stores the chosen name in YouTubePrefs. Account changes arrive through AccountListener and
 * either recheck authorization or reopen the picker. Dialog requests from other threads are posted
 * to the UI thread. The options menu shows items depending on whether a watch URL, an account and
 * a live event exist.
 */
package com.calnorel.gusher.youtube;

import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.calnorel.gusher.AbstractBroadcastActivity;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.AppUtils;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.youtube.task.CheckAuthTask;

public class YouTubeActivity extends AbstractBroadcastActivity implements AccountListener {
    private final String logTag = "gsh_YouTubeActivity";
    // after this long away, a recent broadcast error is reset on create
    private final String closeTimeKey = "close_time";
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private final long closeTimeoutMillis = 5 * 60 * 1000;
    private YouTubePrefs prefs;

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return LiveEventFragment.class;
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        super.onServiceAttached(service);

        // With no service attached, the platform is left unchanged.
        if(service!=null) {
            service.changePlatform(Platform.YOU_TUBE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = YouTubePrefs.getInstance(this);

        // A fresh launch resets any recent error, and so does a missing timestamp, since getLong
        // then returns 0. Example: saved at t and recreated at t + 4 min gives 240000 ms, under
        // 300000, so the error stays; at t + 6 min, 360000 ms resets it.
        if(savedInstanceState==null
                || System.currentTimeMillis()-savedInstanceState.getLong(closeTimeKey) > closeTimeoutMillis) {
            if(prefs.getRecentError()!=null) {
                prefs.reset();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to measure time away.
        outState.putLong(closeTimeKey, System.currentTimeMillis());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so account events only reach a started activity.
        prefs.addAccountListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        prefs.removeAccountListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1000: account picker, 3: authorization recovery
        if (requestCode == 1000) {
            // Any result other than OK or CANCELED is ignored; cancelling the picker closes the
            // screen.
            if (resultCode == RESULT_OK) {
                String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                prefs.setAccountName(accountName);
            } else if(resultCode==RESULT_CANCELED) {
                finish();
            }
        } else if(requestCode==3) {
            // On success authorization is checked again; any other result closes the screen and
            // signs out.
            if(resultCode==RESULT_OK) {
                checkAuthorization();
            } else {
                finish();
                prefs.signOut();
            }
        }
    }

    /**
     * CheckAuthTask runs asynchronously, so the state is set to READY and the recent error is
     * cleared right away, before its check completes.
     */
    public void checkAuthorization() {
        new CheckAuthTask(prefs, this).execute();
        prefs.setLiveEventState(BroadcastState.READY);
        prefs.setRecentError(null);
    }

    public void showLiveStreamingNotEnabledDialog() {
        Log.d(logTag, "showLiveStreamingNotEnabledDialog");
        // May be called from worker threads, as BroadcastErrorHandler does; runOnUiThread runs at
        // once on the UI thread and posts otherwise.
        runOnUiThread(new ShowLiveStreamingNotEnabledDialog(this));
    }

    public void showInvalidStartTimeDialog() {
        Log.d(logTag, "showInvalidStartTimeDialog");
        runOnUiThread(new ShowInvalidStartTimeDialog(this));
    }

    public void showUserBlockedDialog() {
        Log.d(logTag, "showUserBlockedDialog");
        runOnUiThread(new ShowUserBlockedDialog(this));
    }

    @Override
    public void onAccountSelected() {
        Log.d(logTag, "onLoggedIn");
        checkAuthorization();
        invalidateOptionsMenu();
    }

    @Override
    public void onAccountCleared() {
        Log.d(logTag, "onLoggedOut");
        invalidateOptionsMenu();
        // No picker is opened once finish() has been called.
        if(!isFinishing()) {
            pickUserAccount();
        }
    }

    public void pickUserAccount() {
        Log.d(logTag, "pickUserAccount");

        // Only Google accounts are offered; with alwaysPromptForAccount false, the picker may skip
        // its screen when just one account is present.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null /* selectedAccount */,
                null /* allowableAccounts */, accountTypes,
                false /* alwaysPromptForAccount */, null /* descriptionOverrideText */,
                null /* addAccountAuthTokenType */, null /* addAccountRequiredFeatures */,
                null /* addAccountOptions */);
        try {
            Analytics.sendScreenView(this, "YouTube pick account");
            startActivityForResult(intent, 1000);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_gapps_toast, Toast.LENGTH_LONG).show();
            Analytics.sendNonFatalException(this, "No Gapps installed");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shareMenuItem = menu.findItem(R.id.shareMenuItem);
        // Share needs a watch URL; log out needs an account and no live event; quality needs no
        // live event.
        shareMenuItem.setVisible(prefs!=null && prefs.getWatchUrl()!=null);

        MenuItem logOutMenuItem = menu.findItem(R.id.logOutMenuItem);
        logOutMenuItem.setVisible(
                prefs!=null && prefs.hasAccount()
                        && prefs.getLiveEventId()==null);

        MenuItem qualityMenuItem = menu.findItem(R.id.qualityMenuItem);
        qualityMenuItem.setVisible(
                prefs!=null && prefs.getLiveEventId()==null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId()==R.id.logOutMenuItem) {
            // With no account, the item does nothing but still counts as handled.
            if(prefs!=null && prefs.hasAccount()) {
                prefs.signOut();
            }
            return true;
        } else if(item.getItemId()==R.id.shareMenuItem) {
            PendingIntent shareIntent = AppUtils.createSharePendingIntent(prefs.getWatchUrl(), this, Platform.YOU_TUBE);
            try {
                // A CanceledException is swallowed, so a canceled share intent does nothing.
                shareIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
            return true;
        } else if(item.getItemId()==R.id.defaultChannelMenuItem) {
            // This item and the next open YouTube account pages in a browser.
            startActivity(AppUtils.createBrowserIntent(this, "https://www.youtube.com/account_advanced?app=desktop"));
            return true;
        } else if(item.getItemId()==R.id.channelFeaturesMenuItem) {
            startActivity(AppUtils.createBrowserIntent(this, "https://www.youtube.com/features?app=desktop"));
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
}
