/*
 * Binds the info_app layout, a ScrollView holding a Button and two TextViews, to typed fields.
 * Either inflate overload inflates the layout and passes its root to bind, which looks up the
 * three children in order and builds the instance only when all exist.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class InfoAppBinding implements ViewBinding {
  /**
   * Root of the layout, typed as ScrollView both here and in getRoot; bind casts rootView to it,
   * so another root type fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btTest;

  @NonNull
  public final TextView infoAppDetallesTv;

  @NonNull
  public final TextView infoAppTituloTv;

  private InfoAppBinding(@NonNull ScrollView rootView, @NonNull Button btTest,
      @NonNull TextView infoAppDetallesTv, @NonNull TextView infoAppTituloTv) {
    this.rootView = rootView;
    this.btTest = btTest;
    this.infoAppDetallesTv = infoAppDetallesTv;
    this.infoAppTituloTv = infoAppTituloTv;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params; the attach happens in the branch below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.info_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoAppBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // bt_test is checked first, so if it and a TextView are both absent the error names bt_test.
      id = R.id.bt_test;
      Button btTest = ViewBindings.findChildViewById(rootView, id);
      if (btTest == null) {
        break missingId;
      }

      id = R.id.info_app_detalles_tv;
      TextView infoAppDetallesTv = ViewBindings.findChildViewById(rootView, id);
      if (infoAppDetallesTv == null) {
        break missingId;
      }

      id = R.id.info_app_titulo_tv;
      TextView infoAppTituloTv = ViewBindings.findChildViewById(rootView, id);
      if (infoAppTituloTv == null) {
        break missingId;
      }

      return new InfoAppBinding((ScrollView) rootView, btTest, infoAppDetallesTv, infoAppTituloTv);
    }
    // Builds the error from the ID whose lookup failed, using its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
