/*
 * Runs a seven-page introduction whose last page asks for storage access. setupPager sets the
 * layout, binds the views, and links a page indicator to a ViewPager whose adapter builds every
 * page up front from two string arrays. The Next button moves one page ahead and shows the grant
 * label on the last page. On the last page a tap requests read and write external-storage
 * permission instead. When SplashActivity.hasStoragePermission then reports access, the activity
 * returns RESULT_OK with the permission results and finishes.
 */
package com.daltano.wdm.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    @BindView(R.id.viewpager)
    ViewPager pager;
    @BindView(android.R.id.tabs)
    PageIndicatorView pageIndicatorView;
    @BindView(android.R.id.button1)
    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        // The same count sizes both the indicator and the adapter.
        setupPager(7);
    }

    private void setupPager(int pagesCount) {
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);
        // The adapter's getCount reads this indicator, so setCount must run before setAdapter or
        // the pager would see the wrong page count.
        pageIndicatorView.setCount(pagesCount);
        pager.setAdapter(new IntroPagerAdapter((ViewGroup) findViewById(android.R.id.primary), pagesCount));
        pageIndicatorView.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The label is chosen from the indicator's count, so swipes as well as taps keep
                // it in step.
                btnNext.setText(position == pageIndicatorView.getCount() - 1 ?
                        R.string.grant_access : R.string.next);
            }
        });
    }

    @OnClick(android.R.id.button1)
    void startNextPage() {
        // On the last page the button requests permissions instead of paging.
        if (pageIndicatorView.getSelection() == pageIndicatorView.getCount() - 1) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        } else {
            // Moves both the pager and the indicator, so the next check of getSelection sees the
            // new position.
            int pos = pageIndicatorView.getSelection() + 1;
            pager.setCurrentItem(pos, true);
            pageIndicatorView.setSelection(pos);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant goes back to the launcher, which opens the main screen; a refusal stays here.
        if (SplashActivity.hasStoragePermission(this)) {
            // Success is judged by hasStoragePermission rather than by grantResults, so a
            // permission that was already held also counts. The raw arrays are returned under
            // "permissions" and "grantResults".
            setResult(RESULT_OK, new Intent().putExtra("permissions", permissions).putExtra("grantResults", grantResults));
            finish();
        } else
            Toast.makeText(this, R.string.perm_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps every page in a list built once. instantiateItem attaches the stored view and
     * destroyItem detaches it, so pages are reused and not rebuilt.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        /**
         * Initial capacity matches the seven pages that onCreate asks for.
         */
        final List<ViewGroup> views = new ArrayList<>(7);

        IntroPagerAdapter(ViewGroup parent, int pagesCount) {
            LayoutInflater inflater = LayoutInflater.from(IntroActivity.this);
            CharSequence[] titles = getResources().getTextArray(R.array.intro_page_titles);
            CharSequence[] descs = getResources().getTextArray(R.array.intro_page_descriptions);
            final boolean isTablet = App.isTablet;
            // One page per indicator dot: a title over its description, in the pager's colours.
            for (int i = 0; i < pagesCount; i++) {
                LinearLayout page = new LinearLayout(IntroActivity.this);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setGravity(Gravity.CENTER);
                // Converts dp to pixels. For example, density 2.0 gives 24 × 2 = 48 px on a phone
                // and 64 × 2 = 128 px on a tablet.
                int padding = (int) (getResources().getDisplayMetrics().density * (isTablet ? 64 : 24));
                page.setPadding(padding, padding, padding, padding);
                // Inflated against the parent only for layout parameters. With attachToRoot false,
                // the view is attached by page.addView below.
                TextView title = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                title.setGravity(Gravity.CENTER);
                // The modulo wraps around when there are fewer strings than pages. For example,
                // with 5 titles, page 6 shows title 6 % 5 = 1.
                title.setText(titles[i % titles.length]);
                TextView desc = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                desc.setGravity(Gravity.CENTER);
                desc.setText(descs[i % descs.length]);
                page.addView(title);
                page.addView(desc);
                views.add(page);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The count comes from the indicator, so the pager and the dots always agree.
            return pageIndicatorView.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each stored page view serves as its own key object.
            return view == object;
        }

    }

}
