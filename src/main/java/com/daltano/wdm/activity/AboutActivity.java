package com.daltano.wdm.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltano.changelog.OpenSourceLicenses;
import com.daltano.changelog.Release;
import com.daltano.wdm.App;
import com.daltano.wdm.R;

/**
 * Shows the about page with changelog, open source licenses,
 * privacy policy and contact links
 */
public class AboutActivity extends ServiceStarterActivity {

    private mehdi.sakout.aboutpage.Element buildCopyrightItem() {
        // Kept final so the anonymous click listener can reuse the same string for the toast.
        final String copyright = getString(R.string.copy_right);
        return new mehdi.sakout.aboutpage.Element()
                .setTitle(copyright)
                .setIconTint(R.color.about_item_icon_color)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getBaseContext(), copyright, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply a toolbar and a LinearLayout with id main_content, because
        // onCreate casts the latter and appends the about view to it.
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was called on the line
        // above; the up arrow it enables is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        View about = new mehdi.sakout.aboutpage.AboutPage(this)
                .setImage(R.drawable.ic_app_icon)
                .setDescription(getString(R.string.app_about_desc_test))
                .addItem(new mehdi.sakout.aboutpage.Element()
                        .setTitle("Changelog")
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Release.showChangelog(AboutActivity.this);
                            }
                        })
                )
                .addItem(new mehdi.sakout.aboutpage.Element()
                        .setTitle(getString(R.string.open_source_libs))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OpenSourceLicenses.showLicenses(AboutActivity.this);
                            }
                        })
                )
                .addItem(new mehdi.sakout.aboutpage.Element()
                        .setTitle(getString(R.string.privacy_policy))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("="));
                                // resolveActivity returns null when no installed app can handle
                                // the view intent; checking first avoids an
                                // ActivityNotFoundException, and in that case the tap does
                                // nothing.
                                if (intent.resolveActivity(getPackageManager()) != null)
                                    startActivity(intent);
                            }
                        })
                )
                .addItem(new mehdi.sakout.aboutpage.Element()
                        .setTitle(getString(R.string.support_n_feedback))
                        .setIconDrawable(R.drawable.about_icon_email)
                        .setIconTint(R.color.colorAccent)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_SENDTO with a mailto URI limits the choice to email apps,
                                // and the extras pre-fill the recipient and the subject.
                                Intent intent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.parse("mailto:support@mail.example"))
                                        .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"})
                                        .putExtra(Intent.EXTRA_SUBJECT, "WDM: Support & feedback");
                                // When starting the chooser throws ActivityNotFoundException, the
                                // failure is reported with a toast instead of crashing the
                                // activity.
                                try {
                                    startActivity(Intent.createChooser(intent,
                                            getString(R.string.send_through)));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getBaseContext(),
                                            R.string.no_email_clients, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                )
                .addPlayStore("com.example.wdm")
                .addGitHub("sampledev")
                .addGroup(getString(R.string.see_our_app))
                .addItem(new mehdi.sakout.aboutpage.Element()
                        .setTitle("Signal Detector")
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.openInMarket(getBaseContext(), "com.example.ping");
                            }
                        }))
                .addItem(buildCopyrightItem())
                .create();
        ((LinearLayout) findViewById(R.id.main_content)).addView(about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the call still falls through, so the superclass
        // result is returned for every item.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

}
