/*
 * Gives typed access to the slide_buttons layout: a LinearLayout root holding two RelativeLayout
 * containers and two ScrollableTextView labels for next and skip. Both inflate overloads inflate
 * that layout and end in bind. bind resolves the four children by id and builds the instance only
 * when all of them exist; otherwise it throws a NullPointerException that names the first absent
 * id.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;
import com.syleria.views.ScrollableTextView;

public final class SlideButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout rlNextSlideButtons;

  @NonNull
  public final RelativeLayout rlSkipSlideButtons;

  @NonNull
  public final ScrollableTextView tvNextSlideButtons;

  @NonNull
  public final ScrollableTextView tvSkipSlideButtons;

  private SlideButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout rlNextSlideButtons, @NonNull RelativeLayout rlSkipSlideButtons,
      @NonNull ScrollableTextView tvNextSlideButtons,
      @NonNull ScrollableTextView tvSkipSlideButtons) {
    this.rootView = rootView;
    this.rlNextSlideButtons = rlNextSlideButtons;
    this.rlSkipSlideButtons = rlSkipSlideButtons;
    this.tvNextSlideButtons = tvNextSlideButtons;
    this.tvSkipSlideButtons = tvSkipSlideButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SlideButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root, and false keeps it
    // returning the inflated root rather than the parent. Attaching is then done by hand, so
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.slide_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.rl_next_slide_buttons;
      // Lookups run in a fixed order. If both rl_skip_slide_buttons and tv_next_slide_buttons are
      // absent, the break happens at rl_skip_slide_buttons and the message names that one.
      RelativeLayout rlNextSlideButtons = ViewBindings.findChildViewById(rootView, id);
      if (rlNextSlideButtons == null) {
        break missingId;
      }

      id = R.id.rl_skip_slide_buttons;
      RelativeLayout rlSkipSlideButtons = ViewBindings.findChildViewById(rootView, id);
      if (rlSkipSlideButtons == null) {
        break missingId;
      }

      id = R.id.tv_next_slide_buttons;
      ScrollableTextView tvNextSlideButtons = ViewBindings.findChildViewById(rootView, id);
      if (tvNextSlideButtons == null) {
        break missingId;
      }

      id = R.id.tv_skip_slide_buttons;
      ScrollableTextView tvSkipSlideButtons = ViewBindings.findChildViewById(rootView, id);
      if (tvSkipSlideButtons == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new SlideButtonsBinding((LinearLayout) rootView, rlNextSlideButtons,
          rlSkipSlideButtons, tvNextSlideButtons, tvSkipSlideButtons);
    }
    // Reached only through a break. getResourceName turns the failed id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
