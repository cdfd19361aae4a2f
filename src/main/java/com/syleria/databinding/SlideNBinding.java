/*
 * Gives typed access to the slide_n layout: a RelativeLayout root holding an included
 * slide_buttons block and a RelativeLayout container. bind finds the included view by id and hands
 * it to SlideButtonsBinding.bind, so the nested binding's own checks run before the container
 * lookup.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class SlideNBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SlideButtonsBinding includeSlideButtons;

  @NonNull
  public final RelativeLayout rlContenedorMovible;

  private SlideNBinding(@NonNull RelativeLayout rootView,
      @NonNull SlideButtonsBinding includeSlideButtons,
      @NonNull RelativeLayout rlContenedorMovible) {
    this.rootView = rootView;
    this.includeSlideButtons = includeSlideButtons;
    this.rlContenedorMovible = rlContenedorMovible;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideNBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SlideNBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // As in the other bindings, attaching is done by hand so that the returned view is the slide_n
    // root.
    View root = inflater.inflate(R.layout.slide_n, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideNBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.include_slide_buttons;
      View includeSlideButtons = ViewBindings.findChildViewById(rootView, id);
      if (includeSlideButtons == null) {
        break missingId;
      }
      // If the included block lacks one of its own four views, SlideButtonsBinding.bind throws
      // here with that child's id, and rl_contenedor_movible is never checked. The included root
      // must also be a LinearLayout.
      SlideButtonsBinding binding_includeSlideButtons = SlideButtonsBinding.bind(includeSlideButtons);

      id = R.id.rl_contenedor_movible;
      RelativeLayout rlContenedorMovible = ViewBindings.findChildViewById(rootView, id);
      if (rlContenedorMovible == null) {
        break missingId;
      }

      // The slide_n root must be a RelativeLayout, or this cast throws ClassCastException.
      return new SlideNBinding((RelativeLayout) rootView, binding_includeSlideButtons,
          rlContenedorMovible);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
