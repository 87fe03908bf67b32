// Stand-in for mehdi.sakout.aboutpage.Element (medyo android-about-page): one row of the about page.
package mehdi.sakout.aboutpage;

import android.content.Intent;
import android.view.View;

public class Element {

    private String title;
    private Integer iconDrawable;
    private Integer iconTint;
    private Integer gravity;
    private Intent intent;
    private View.OnClickListener onClickListener;

    public Element() {
    }

    public Element(String title, Integer iconDrawable) {
        this.title = title;
        this.iconDrawable = iconDrawable;
    }

    public String getTitle() {
        return title;
    }

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public Integer getIconDrawable() {
        return iconDrawable;
    }

    public Element setIconDrawable(Integer iconDrawable) {
        this.iconDrawable = iconDrawable;
        return this;
    }

    public Integer getIconTint() {
        return iconTint;
    }

    public Element setIconTint(Integer color) {
        this.iconTint = color;
        return this;
    }

    public Integer getGravity() {
        return gravity;
    }

    public Element setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public Element setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
