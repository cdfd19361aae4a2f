/*
 * Binds the home_top_vertical layout, whose LinearLayout root holds an ImageView, a nested
 * LinearLayout and a TextView, to typed fields. The inflate overloads inflate the layout and route
 * the root through bind, which checks the three children in order and builds the instance; a
 * missing child ends in a NullPointerException naming it.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class HomeTopVerticalBinding implements ViewBinding {
  /**
   * Root kept private; getRoot returns it typed as LinearLayout, which is also what bind casts
   * rootView to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMoreHomeTopVertical;

  @NonNull
  public final LinearLayout llHomeTopVertical;

  @NonNull
  public final TextView tvTitleHomeTopVertical;

  private HomeTopVerticalBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMoreHomeTopVertical, @NonNull LinearLayout llHomeTopVertical,
      @NonNull TextView tvTitleHomeTopVertical) {
    this.rootView = rootView;
    this.ivMoreHomeTopVertical = ivMoreHomeTopVertical;
    this.llHomeTopVertical = llHomeTopVertical;
    this.tvTitleHomeTopVertical = tvTitleHomeTopVertical;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeTopVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeTopVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so layout params come from parent while inflate
    // still returns the layout root that bind expects; with attachToParent true, parent must not
    // be null.
    View root = inflater.inflate(R.layout.home_top_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeTopVerticalBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.iv_more_home_top_vertical;
      ImageView ivMoreHomeTopVertical = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreHomeTopVertical == null) {
        break missingId;
      }

      id = R.id.ll_home_top_vertical;
      LinearLayout llHomeTopVertical = ViewBindings.findChildViewById(rootView, id);
      if (llHomeTopVertical == null) {
        break missingId;
      }

      id = R.id.tv_title_home_top_vertical;
      TextView tvTitleHomeTopVertical = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleHomeTopVertical == null) {
        break missingId;
      }

      // Reached only when all three children were found; a root that is not a LinearLayout fails
      // this cast with ClassCastException.
      return new HomeTopVerticalBinding((LinearLayout) rootView, ivMoreHomeTopVertical,
          llHomeTopVertical, tvTitleHomeTopVertical);
    }
    // Names the ID assigned just before the break, for example tv_title_home_top_vertical when the
    // first two lookups succeed and the third fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
