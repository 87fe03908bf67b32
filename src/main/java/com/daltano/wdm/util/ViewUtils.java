/*
 * Static helpers for Android views: unit conversion, highlight drawables, dialog layouts with a
 * toolbar, keyboard, clipboard and share actions, tab styling, list setup, elevation and show/hide
 * animations. fadeIn and fadeOut go through runWhenLaidOut, which delays work until the view has a
 * size, because both move the view by a fraction of its height. Both toolbar layout builders use
 * inflateDialogWrapper, which puts a content layout inside the wrapper's scroll view.
 */
package com.daltano.wdm.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltano.wdm.R;

public final class ViewUtils {
  
  /**
   * Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 10 dp gives 10 * 3 = 30 px.
   */
  public static float dpToPx(float dp, Context context) {
    return dp * (context.getResources()
      .getDisplayMetrics().densityDpi / 160.0F);
  }
  
  /**
   * On each axis, takes the distance to the farther edge and combines the two. For a 1080 x 1920
   * screen and the point (200, 1500), dy is 1500 because 1500 > 960, dx is 1080 - 200 = 880,
   * giving about 1739.
   */
  public static float distanceToFarthestCorner(
    int screenHeight, int screenWidth, float x, float y) {
    
    float dy = y > screenHeight / 2 ? y : screenHeight - y;
    float dx = x > screenWidth / 2 ? x : screenWidth - x;
    
    return (float) Math.hypot(dx, dy);
  }
  
  public static StateListDrawable createDefaultHighlightDrawable(Context context) {
    return createHighlightDrawable(context, 0);
  }
  
  /**
   * Returns a drawable that shows the theme's colorControlHighlight when checked and
   * backgroundColor in every other state, or null if the theme does not resolve that attribute;
   * the default variant passes 0, which is fully transparent.
   */
  public static StateListDrawable createHighlightDrawable(Context context, int backgroundColor) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true)) {
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(
        new int[]{android.R.attr.state_checked},
        new ColorDrawable(value.data));
      // An empty state set matches any state, and StateListDrawable uses the first entry that
      // matches, so this fallback must come after the checked entry or it would hide it.
      drawable.addState(new int[0], new ColorDrawable(backgroundColor));
      return drawable;
    }
    
    return null;
  }
  
  public static LinearLayout createToolbarLayout(
    Context context, int resId, int toolbarTitleResId) {
    
    LinearLayout layout = inflateDialogWrapper(context, resId);
    // The wrapper layout must contain a Toolbar with id toolbar for the title to be set.
    Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
    toolbar.setTitle(toolbarTitleResId);
    
    return layout;
  }
  
  public static LinearLayout createToolbarLayoutWithMenu(
    Context context,
    int resId,
    int toolbarTitleResId,
    int menuResId,
    Toolbar.OnMenuItemClickListener menuItemClickListener) {
    
    LinearLayout layout = inflateDialogWrapper(context, resId);
    Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
    toolbar.setTitle(toolbarTitleResId);
    toolbar.inflateMenu(menuResId);
    toolbar.setOnMenuItemClickListener(menuItemClickListener);
    
    return layout;
  }
  
  public static void toggleSoftKeyboard(Context context) {
    InputMethodManager imm = (InputMethodManager) context
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
  }
  
  public static void hideSoftKeyboard(Context context, View focusedView) {
    InputMethodManager imm = (InputMethodManager) context
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    // The focused view's window token selects the window whose keyboard is hidden, so the view
    // must be attached to a window.
    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
  }
  
  public static void copyToClipboard(Context context, CharSequence label, CharSequence text) {
    ClipboardManager manager = (ClipboardManager) context
      .getSystemService(Context.CLIPBOARD_SERVICE);
    manager.setPrimaryClip(ClipData.newPlainText(label, text));
  }
  
  /**
   * Treats the TabLayout's first child as the strip that holds one view group per tab, and sets
   * the bundled font on each TextView directly inside a tab; tabs added later keep their old
   * typeface.
   */
  public static void applyTabTypeface(TabLayout tabLayout) {
    ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
    
    int tabCount = slidingTabStrip.getChildCount();
    
    Typeface typeface = ResourcesCompat.getFont(tabLayout.getContext(), R.font.hind_vadodara_semibold);
    
    for (int i = 0; i < tabCount; i++) {
      ViewGroup vgTab = (ViewGroup) slidingTabStrip.getChildAt(i);
      
      int tabChildCount = vgTab.getChildCount();
      
      for (int j = 0; j < tabChildCount; j++) {
        View tabViewChild = vgTab.getChildAt(j);
        
        if (tabViewChild instanceof TextView) {
          ((TextView) tabViewChild).setTypeface(typeface);
        }
      }
    }
  }
  
  public static void setTabsTouchEnabled(TabLayout tabLayout, final boolean touchEnabled) {
    // Each existing tab gets a listener that returns true, which consumes the touch, when touch is
    // disabled. Enabling installs one that returns false, so the tab handles touches as usual.
    LinearLayout tabs = (LinearLayout) tabLayout.getChildAt(0);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      tabs.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          return !touchEnabled;
        }
      });
    }
  }
  
  /**
   * The touch listener is added only when non-null; each call also adds another divider
   * decoration, so calling this twice on one list draws each divider twice.
   */
  public static void setupRecyclerView(RecyclerView recyclerView, RecyclerView.OnItemTouchListener itemDecoration) {
    if (itemDecoration != null) {
      recyclerView.addOnItemTouchListener(itemDecoration);
    }
    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
    Drawable divider = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.list_divider_h);
    recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(divider, true));
  }
  
  public static void setElevationDp(View view, int elevation) {
    if (Build.VERSION.SDK_INT >= 21) {
      float density = view.getContext()
        .getResources().getDisplayMetrics().density;
      // The argument is in dp and is scaled by density, so 4 dp at density 2.0 becomes 8 px; below
      // API 21 nothing happens.
      view.setElevation(elevation * density);
    }
  }

  /**
   * Runs action at once if target already has a layout, otherwise once on the next global layout
   * pass, after which the listener removes itself so the action does not repeat.
   */
  public static void runWhenLaidOut(final View target, final Runnable action) {
    if (isLaidOut(target)) {
      action.run();
    }
    
    else {
      final ViewTreeObserver observer = target.getViewTreeObserver();
      final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // A captured ViewTreeObserver can stop being alive when the view's tree changes, and
          // removing a listener from it would then throw, so the view's current observer is used
          // instead.
          ViewTreeObserver liveObserver = observer.isAlive() ? observer :
            target.getViewTreeObserver();
          liveObserver.removeOnGlobalLayoutListener(this);
          action.run();
        }
      };
      
      observer.addOnGlobalLayoutListener(listener);
    }
  }
  
  /**
   * Before KitKat, View.isLaidOut is unavailable, so a non-zero width and height is used as the
   * test.
   */
  static boolean isLaidOut(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return view.isLaidOut();
    } else {
      return view.getWidth() > 0 && view.getHeight() > 0;
    }
  }
  
  public static void fadeIn(final ViewGroup group) {
    // Set visible first so the group gets laid out and has a height for the slide distance.
    group.setVisibility(View.VISIBLE);
    runWhenLaidOut(group, new Runnable() {
      @Override
      public void run() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(group, View.ALPHA, 0.4f, 1f);
        // Starts 30% of the height lower while alpha rises from 0.4; a 200 px tall group starts 60
        // px down.
        final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(
          group, View.TRANSLATION_Y, 0.3f * group.getHeight(), 0f);
        
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnimator, yAnimator);
        set.setDuration(250);
        set.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        set.start();
      }
    });
  }
  
  public static void fadeOut(final ViewGroup group) {
    runWhenLaidOut(group, new Runnable() {
      @Override
      public void run() {
        // Isn't shown? do nothing
        if (!group.isShown()) {
          return;
        }
        
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(group, View.ALPHA, 1f, 0f);
        final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(
          group, View.TRANSLATION_Y, 0f, 0.3f * group.getHeight());
        
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnimator, yAnimator);
        set.setDuration(250);
        set.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // Alpha and translation return to their resting values before the group becomes GONE,
            // so a later fadeIn or direct show does not start faded or shifted.
            group.setAlpha(1f);
            group.setTranslationY(0f);
            group.setVisibility(View.GONE);
          }
        });
        set.start();
      }
    });
  }
  
  private static LinearLayout inflateDialogWrapper(
    Context context, int resId) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // Both inflations pass a null parent, so the root layout parameters from XML are not applied.
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_wrapper_toolbar, null);
    View inflated = inflater.inflate(resId, null);
    
    // Frame padding goes on any content except a RecyclerView, which keeps its own edges.
    if (!(inflated instanceof RecyclerView)) {
      final int frameMargin = context.getResources()
        .getDimensionPixelOffset(R.dimen.dialog_frame_margin);
      final int frameMarginTop = context.getResources()
        .getDimensionPixelOffset(R.dimen.dialog_frame_margin_top);
      inflated.setPadding(frameMargin, frameMarginTop, frameMargin, 0);
    }
    
    ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollView);
    // A ScrollView accepts only one direct child, so the wrapper's scroll view must be empty in
    // its layout.
    scrollView.addView(inflated);
    return layout;
  }
  
  public static void shareText(Context context, CharSequence subject, CharSequence text) {
    Intent share = new Intent(android.content.Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_SUBJECT, subject)
      .putExtra(Intent.EXTRA_TEXT, text);
    // The send intent is wrapped in a chooser titled with the share string, so the user picks a
    // target app each time.
    context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
  }
}
