package com.daltano.wdm.activity;

import android.Manifest;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding pager. The button on the last page requests storage read and write permissions with
 * request code 1.
 */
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
        setupPager(7);
    }

    private void setupPager(int pagesCount) {
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);
        pageIndicatorView.setCount(pagesCount);
        pager.setAdapter(new IntroPagerAdapter((ViewGroup) findViewById(android.R.id.primary), pagesCount));
        pageIndicatorView.setViewPager(pager);
        pager.a(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void b(int position) {
                // The button label follows the page: the last page offers the permission request,
                // and earlier pages say next.
                btnNext.setText(position == pageIndicatorView.getCount() - 1 ?
                        R.string.grant_access : R.string.next);
            }
        });
    }

    @OnClick(android.R.id.button1)
    void startNextPage() {
        if (pageIndicatorView.getSelection() == pageIndicatorView.getCount() - 1) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        } else {
            // The indicator selection is set along with the pager, so the next click reads the new
            // position.
            int pos = pageIndicatorView.getSelection() + 1;
            pager.setCurrentItem(pos, true);
            pageIndicatorView.setSelection(pos);
        }
    }

    private class IntroPagerAdapter extends PagerAdapter {

        /**
         * instantiateItem indexes this list directly by page position, so it must hold one view
         * for each page the indicator counts.
         */
        final List<ViewGroup> views = new ArrayList<>(7);

        IntroPagerAdapter(ViewGroup elemTakeParent, int pagesCount) {
            LayoutInflater inflater = LayoutInflater.from(IntroActivity.this);
            CharSequence[] titles = getResources().getTextArray(R.array.intro_page_titles);
            CharSequence[] descs = getResources().getTextArray(R.array.intro_page_descriptions);
            final boolean isTablet = App.isTablet;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int b() {
            // The page count follows the indicator, which setupPager sets from pagesCount.
            return pageIndicatorView.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
