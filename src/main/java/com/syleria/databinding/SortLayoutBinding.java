/*
 * Holds typed references to the two TextViews, title and value, of the sort_layout layout. inflate
 * builds it and passes the root to bind, which requires sort_title and then sort_value and throws,
 * naming the first that is missing.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

/**
 * Binding for sort_layout. Its root is a LinearLayout; every child below is required.
 */
public final class SortLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sortTitle;

  @NonNull
  public final TextView sortValue;

  private SortLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView sortTitle, @NonNull TextView sortValue) {
    this.rootView = rootView;
    this.sortTitle = sortTitle;
    this.sortValue = sortValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the caller chooses where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sort_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortLayoutBinding bind(@NonNull View rootView) {
    int id;
    // If sort_title is missing, id stays at it and the search stops there, so sort_value is never
    // checked.
    missingId: {
      id = R.id.sort_title;
      TextView sortTitle = ViewBindings.findChildViewById(rootView, id);
      if (sortTitle == null) {
        break missingId;
      }

      id = R.id.sort_value;
      TextView sortValue = ViewBindings.findChildViewById(rootView, id);
      if (sortValue == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new SortLayoutBinding((LinearLayout) rootView, sortTitle, sortValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, not the raw int, so the failing view can be read
    // directly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
