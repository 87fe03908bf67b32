// Stand-in for mehdi.sakout.aboutpage.AboutPage (medyo android-about-page): builds a simple about view of image, description, groups and rows.
package mehdi.sakout.aboutpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AboutPage {

    private final Context context;
    private int image;
    private CharSequence description;
    /** Rows in order; a String is a group header, an Element is an item. */
    private final List<Object> rows = new ArrayList<>();

    public AboutPage(Context context) {
        this.context = context;
    }

    public AboutPage setImage(int resource) {
        this.image = resource;
        return this;
    }

    public AboutPage setDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    public AboutPage addItem(Element element) {
        rows.add(element);
        return this;
    }

    public AboutPage addGroup(String name) {
        rows.add(name);
        return this;
    }

    /**
     * The library gives this row a Play Store icon and a title from its string resources; this
     * stub sets only a fixed English title.
     */
    public AboutPage addPlayStore(String id) {
        Uri uri = Uri.parse("market://details?id=" + id);
        return addItem(new Element().setTitle("Rate us on the Play Store")
                .setIntent(new Intent(Intent.ACTION_VIEW, uri)));
    }

    /**
     * As with the Play Store row, the library adds a GitHub icon and a resource title, which this
     * stub leaves out.
     */
    public AboutPage addGitHub(String id) {
        return addItem(new Element().setTitle("Fork us on GitHub")
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/" + id))));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The library's create() inflates its own styled layout, while this stub builds plain views in
     * code.
     */
    public View create() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));

        if (image != 0) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(image);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = dp(24);
            list.addView(imageView, lp);
        }
        if (description != null) {
            TextView tv = new TextView(context);
            tv.setText(description);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(16), dp(16), dp(16), dp(16));
            list.addView(tv);
        }
        for (Object row : rows) {
            if (row instanceof String) {
                TextView header = new TextView(context);
                header.setText((String) row);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(dp(16), dp(16), dp(16), dp(8));
                list.addView(header);
            } else {
                list.addView(createItem((Element) row));
            }
        }
        return scrollView;
    }

    private View createItem(final Element element) {
        TextView tv = new TextView(context);
        tv.setText(element.getTitle());
        tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        tv.setCompoundDrawablePadding(dp(16));
        tv.setGravity((element.getGravity() != null ? element.getGravity() : Gravity.START) | Gravity.CENTER_VERTICAL);
        if (element.getIconDrawable() != null) {
            Drawable icon = ContextCompat.getDrawable(context, element.getIconDrawable());
            if (icon != null) {
                icon = icon.mutate();
                if (element.getIconTint() != null)
                    icon.setColorFilter(ContextCompat.getColor(context, element.getIconTint()), PorterDuff.Mode.SRC_IN);
                int size = dp(24);
                icon.setBounds(0, 0, size, size);
                tv.setCompoundDrawablesRelative(icon, null, null, null);
            }
        }
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (element.getOnClickListener() != null) {
                    element.getOnClickListener().onClick(v);
                } else if (element.getIntent() != null) {
                    try {
                        context.startActivity(element.getIntent());
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        });
        return tv;
    }
}
