/*
 * Provides the shared screen for broadcasting to one platform: it inflates a single layout, puts
 * the subclass's fragment in the container, and handles the quality, mute, camera and bug report
 * menu items. A billing object is created in onCreate, and a purchase-status listener is attached
 * to it on every onStart. The premium and price fields decide whether the subscribe button shows
 * and whether the camera item works. updateSubscribeButton only reflects those fields when it is
 * called, so it has to run after either one changes.
 */
package com.calnorel.gusher;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calnorel.gusher.a.CameraPrefs;

import org.b.a.a.bg;

/**
 * Base for the platform broadcast screens. Subclasses choose the fragment to show through
 * getFragmentClass.
 */
public abstract class AbstractBroadcastActivity extends StreamingActivity {
    String price = "$0.99";
    /**
     * Defaults to false, so the subscribe button shows and the camera item only toasts until
     * something in the package sets it.
     */
    boolean premium;
    private org.b.a.a.ak billing;
    private bg purchaseCheck;
    private Button subscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // previous fragment itself and that instance keeps its state.
        if (savedInstanceState == null) {
            setupFragment();
        }

        subscribeButton = findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new SubscribeButtonListener(this));

        billing = org.b.a.a.ak.a(this, BillingHelper.getClient(this), BillingHelper.skuConfig);
        billing.d();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the purchase status is checked again each
        // time the screen returns to the foreground.
        queryPurchaseStatus();
    }

    private void queryPurchaseStatus() {
        purchaseCheck = billing.e();
        purchaseCheck.a(new PurchaseDetailsListener(this));
    }

    void updateSubscribeButton() {
        // The null check covers calls that arrive before onCreate has found the button.
        if (subscribeButton != null) {
            if (premium) {
                subscribeButton.setVisibility(View.GONE);
            } else {
                subscribeButton.setVisibility(View.VISIBLE);
                // The price is formatted into the promo text, for example the default "$0.99"
                // until price is changed.
                subscribeButton.setText(getString(R.string.subscription_promo_text, price));
            }
        }
    }

    public void showMessageDialog(int titleRes, int messageRes) {
        // Linkify marks web URLs in the message as spans, but they only become tappable through
        // the movement method set after show().
        SpannableString messageWithLinks = new SpannableString(getString(messageRes));
        Linkify.addLinks(messageWithLinks, Linkify.WEB_URLS);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(titleRes))
                .setMessage(messageWithLinks)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // show() has to come first, because the dialog's message view only exists once the dialog
        // is shown and findViewById would return null before that.
        alertDialog.show();

        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billing.a();
    }

    protected void setupFragment() {
        Fragment f = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        Class<? extends Fragment> fragmentClass = getFragmentClass();
        // Replaces the fragment only when the container is empty or holds a different class, so an
        // existing instance of exactly getFragmentClass() is left as it is.
        if (f == null || fragmentClass != f.getClass()) {
            showFragment(fragmentClass);
        }
    }

    private void showFragment(Class<? extends Fragment> fragmentClass) {
        Fragment fragment;
        try {
            // newInstance needs an accessible no-argument constructor; any failure is logged and
            // reported, and the container is left unchanged.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            Log.e("gsh_AbstractBroadcastAc", "Error instantiating a fragment", e);
            Analytics.reportExceptionWithMessage(this, "Error instantiating " + fragmentClass.getName(), e);
            return;
        }

        // commitAllowingStateLoss lets the replace go through even after the activity state was
        // saved, but then the change can be lost if that state is later restored.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    protected abstract Class<? extends Fragment> getFragmentClass();

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Syncs the check mark with the stored mute value each time the menu is prepared, which
        // the mute branch below relies on.
        menu.findItem(R.id.muteMenuItem).setChecked(MuteSettings.isMuted(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.qualityMenuItem) {
            new QualityDialogFragment().show(getFragmentManager(), QualityDialogFragment.FRAGMENT_TAG);

        } else if (item.getItemId() == R.id.muteMenuItem) {
            // Stores the opposite of the current check mark, and onPrepareOptionsMenu shows the
            // new value the next time the menu is prepared.
            MuteSettings.setMuted(this, !item.isChecked());

        } else if (item.getItemId() == R.id.cameraMenuItem) {
            if (premium) {
                CameraPrefs.toggleCameraVisible(this);
            } else {
                Toast toast = Toast.makeText(this, R.string.subscription_premium_feature_toast, Toast.LENGTH_LONG);
                // Places the toast 64 dp below the top edge, converted to pixels for this screen's
                // density.
                toast.setGravity(Gravity.TOP, 0, (int) AppUtils.dpToPx(this, 64.0F));
                toast.show();
            }

        } else if (item.getItemId() == R.id.bugReportMenuItem){
            handled = getService() != null && new BugReportHelper(this) != null;

        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }

        return handled;
    }

}
