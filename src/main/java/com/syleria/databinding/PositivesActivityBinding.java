/*
 * Holds typed references to the toolbar, toolbar title, list and loading panel of the
 * positives_activity layout. inflate builds the layout and passes the root to bind, which looks up
 * the four children in order. bind builds the binding only when all four are present, and
 * otherwise throws with the first missing id's resource name. The root must be a RelativeLayout.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

/**
 * Binding for positives_activity. Its root is a RelativeLayout; every child below is required.
 */
public final class PositivesActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The view under this id must be the androidx Toolbar class or a subclass, as the lookup result
   * is assigned to that type.
   */
  @NonNull
  public final Toolbar toolbarPositives;

  @NonNull
  public final TextView tvToolbarTitlePositives;

  @NonNull
  public final RecyclerView rvPositives;

  /**
   * The loading panel is a RelativeLayout of its own, a different view from the root even though
   * both share that type.
   */
  @NonNull
  public final RelativeLayout rlCargandoPositives;

  private PositivesActivityBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar toolbarPositives, @NonNull TextView tvToolbarTitlePositives, @NonNull RecyclerView rvPositives, @NonNull RelativeLayout rlCargandoPositives) {
    this.rootView = rootView;
    this.toolbarPositives = toolbarPositives;
    this.tvToolbarTitlePositives = tvToolbarTitlePositives;
    this.rvPositives = rvPositives;
    this.rlCargandoPositives = rlCargandoPositives;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PositivesActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller adds getRoot to its view tree, e.g. through
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PositivesActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.positives_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PositivesActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break reports the right view.
    missingId: {
      id = R.id.toolbar_positives;
      Toolbar toolbarPositives = ViewBindings.findChildViewById(rootView, id);
      if (toolbarPositives == null) {
        break missingId;
      }

      id = R.id.tv_toolbar_title_positives;
      TextView tvToolbarTitlePositives = ViewBindings.findChildViewById(rootView, id);
      if (tvToolbarTitlePositives == null) {
        break missingId;
      }

      id = R.id.rv_positives;
      RecyclerView rvPositives = ViewBindings.findChildViewById(rootView, id);
      if (rvPositives == null) {
        break missingId;
      }

      id = R.id.rl_cargando_positives;
      RelativeLayout rlCargandoPositives = ViewBindings.findChildViewById(rootView, id);
      if (rlCargandoPositives == null) {
        break missingId;
      }

      // Every reference is non-null here, matching the NonNull fields.
      return new PositivesActivityBinding((RelativeLayout) rootView, toolbarPositives, tvToolbarTitlePositives, rvPositives, rlCargandoPositives);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than returning null, so callers never get a binding with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
