/*
 * Binds the top_recycler_view layout, a LinearLayout holding an ImageView, a RelativeLayout, a
 * RecyclerView and a TextView, to typed fields. Both inflate overloads inflate the layout and send
 * its root to bind, which finds the four children in a fixed order and passes them to the private
 * constructor. The RecyclerView is handed over as found, with no adapter or layout manager set
 * here, so callers configure it.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class TopRecyclerViewBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; bind casts the inflated root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMoreTopRecyclerView;

  @NonNull
  public final RelativeLayout rlTitleTopRecyclerView;

  @NonNull
  public final RecyclerView rvTopRecyclerView;

  @NonNull
  public final TextView tvTitleTopRecyclerView;

  private TopRecyclerViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMoreTopRecyclerView, @NonNull RelativeLayout rlTitleTopRecyclerView,
      @NonNull RecyclerView rvTopRecyclerView, @NonNull TextView tvTitleTopRecyclerView) {
    this.rootView = rootView;
    this.ivMoreTopRecyclerView = ivMoreTopRecyclerView;
    this.rlTitleTopRecyclerView = rlTitleTopRecyclerView;
    this.rvTopRecyclerView = rvTopRecyclerView;
    this.tvTitleTopRecyclerView = tvTitleTopRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopRecyclerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind; when attachToParent is
    // true the root is added afterwards, and parent must be non-null.
    View root = inflater.inflate(R.layout.top_recycler_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopRecyclerViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // Lookups run in declaration order; the first failure leaves its ID in id and skips every
      // later lookup.
      id = R.id.iv_more_top_recycler_view;
      ImageView ivMoreTopRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreTopRecyclerView == null) {
        break missingId;
      }

      id = R.id.rl_title_top_recycler_view;
      RelativeLayout rlTitleTopRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (rlTitleTopRecyclerView == null) {
        break missingId;
      }

      id = R.id.rv_top_recycler_view;
      RecyclerView rvTopRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (rvTopRecyclerView == null) {
        break missingId;
      }

      id = R.id.tv_title_top_recycler_view;
      TextView tvTitleTopRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleTopRecyclerView == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; a root other than LinearLayout fails this
      // cast with ClassCastException.
      return new TopRecyclerViewBinding((LinearLayout) rootView, ivMoreTopRecyclerView,
          rlTitleTopRecyclerView, rvTopRecyclerView, tvTitleTopRecyclerView);
    }
    // For example, with only rv_top_recycler_view missing, two lookups succeed, the third breaks
    // out and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
