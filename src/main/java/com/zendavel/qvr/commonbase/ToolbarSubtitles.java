package com.zendavel.qvr.commonbase;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import com.zendavel.qvr.R;

/**
 * Adjusts toolbar title and subtitle styling. The toolbar_subtitle_fitted tag records that fit()
 * has run on a toolbar.
 */
public final class ToolbarSubtitles {

  /** Prevent instances. */
  private ToolbarSubtitles() {}


  /**
   * If the subtitle is visible, calling this to ensure it looks good.
   *
   * @param toolbar the toolbar to adjust
   */
  public static void fit(Toolbar toolbar) {

    Context context = toolbar.getContext();

    refitTitle(toolbar);

    toolbar.setSubtitleTextAppearance(context, R.style.qvr_ToolbarSubtitle);
    // Zero title margins let the title and subtitle share the toolbar height.
    toolbar.setTitleMarginTop(0);
    toolbar.setTitleMarginBottom(0);
    toolbar.setTag(R.id.toolbar_subtitle_fitted, Boolean.TRUE);
  }

  /**
   * Try to find and modify toolbar to proper style when some configuration is
   * changed.
   * It's safe to call this even if the toolbar did not fit subtitle.
   */
  public static void onConfigurationChanged(Toolbar toolbar) {

    if (toolbar == null) {
      return;
    }

    if (shows(toolbar)) {
      fit(toolbar);
    } else {
      // Without a subtitle, only toolbars fitted earlier get their title style reset. The tag
      // stays set.
      if (Boolean.TRUE.equals(toolbar.getTag(R.id.toolbar_subtitle_fitted))) {
        refitTitle(toolbar);
      }
    }
  }


  private static void refitTitle(Toolbar toolbar) {
    toolbar.setTitleTextAppearance(toolbar.getContext(),
        R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
  }

  /**
   * A null subtitle and an empty subtitle both count as not shown.
   */
  static boolean shows(Toolbar toolbar) {
    return toolbar != null && toolbar.getSubtitle() != null
        && toolbar.getSubtitle().length() > 0;
  }
}
