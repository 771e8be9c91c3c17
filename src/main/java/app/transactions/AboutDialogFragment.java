/*
 * Builds an "about" dialog whose text is an HTML body carrying the app's version name, followed by
 * two tappable lines: one opens a share chooser with an invite message, the other opens the store
 * listing to rate the app. The version comes from PackageManager and falls back to "N/A". The two
 * click handlers start activities through the activity captured in onResume. LinkMovementMethod on
 * the TextView is what lets the ClickableSpans receive taps.
 */
package app.transactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnotec.R;
import com.obnotec.utils.AppRater;

public class AboutDialogFragment extends DialogFragment {

    /**
     * Set in onResume; rateApp and shareInvite start their intents through it.
     */
    private Activity activity;

    /**
     * Marks the rating prompt as not to be shown again before leaving the app. It tries the store
     * app's market URI first and, if no app handles that URI, opens the store's web page instead.
     */
    private void rateApp() {
        new AppRater(getActivity()).dontShowAgain();
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.obnotec")));
        } catch (ActivityNotFoundException e) {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.obnotec")));
        }
    }

    private void shareInvite() {
        // The HTML body is passed through Html.fromHtml, so the extra carries styled text rather
        // than raw markup.
        Intent intent = new Intent("android.intent.action.SEND").setType("text/html");
        intent.putExtra("android.intent.extra.SUBJECT", this.activity.getString(R.string.txt_convite_subject));
        intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(this.activity.getString(R.string.msg_convite_body)));
        // The chooser title is the localized "complete action using" text with a colon appended.
        this.activity.startActivity(Intent.createChooser(intent, this.activity.getString(R.string.txt_complete_acao_usando) + ":"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Looks up this app's own package so the dialog can show its version name.
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        String versionName = "N/A";
        try {
            versionName = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays "N/A"
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The body string resource takes the version name as its format argument and is then
        // parsed as HTML.
        ssb.append(Html.fromHtml(getString(R.string.txt_sobre_body, versionName)));
        SpannableString ss = new SpannableString(getString(R.string.txt_conte_amigos));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AboutDialogFragment.this.shareInvite();
            }
        };
        // The span covers the whole invite line, so a tap anywhere on it triggers shareInvite.
        ss.setSpan(clickableSpan, 0, ss.length(), 0);
        // Blank lines separate the body, the invite line and the rating line.
        ssb.append("\n\n");
        ssb.append(ss);
        SpannableString ss2 = new SpannableString(getString(R.string.txt_avaliar_googleplay));
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AboutDialogFragment.this.rateApp();
            }
        };
        ss2.setSpan(clickableSpan, 0, ss2.length(), 0);
        ssb.append("\n\n");
        ssb.append(ss2);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        // The layout's root view is a TextView, so the inflated view is cast directly and used as
        // the dialog's content.
        TextView tvAbout = (TextView) inflater.inflate(R.layout.fragment_about_dialog, null);
        tvAbout.setText(ssb);
        // Without a movement method the ClickableSpans would not respond to taps.
        tvAbout.setMovementMethod(new LinkMovementMethod());
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.txt_sobre).setView(tvAbout).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.activity = getActivity();
    }
}
