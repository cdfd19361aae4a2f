/*
 * Holds typed references to the views of the dialog_positive_selected layout, so callers need no
 * findViewById. inflate builds the layout and hands its root to bind. bind looks up each child by
 * id in a fixed order and builds the binding only when all eight are found; the first missing one
 * stops the search and is reported by resource name.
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
 * Binding for dialog_positive_selected. Its root is a LinearLayout; every child below is required.
 */
public final class DialogPositiveSelectedBinding implements ViewBinding {
  /**
   * The inflated root, cast to LinearLayout in bind; the layout's top element must be one or the
   * cast fails.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPositiveTitle;

  @NonNull
  public final TextView tvOpenAppDetailsPositive;

  /**
   * A plain View, not a TextView, as are the other separador fields; bind only requires it to
   * exist.
   */
  @NonNull
  public final View separador2;

  @NonNull
  public final TextView tvVirusReportPositive;

  @NonNull
  public final View separador3;

  @NonNull
  public final TextView tvRollbackPositive;

  @NonNull
  public final View separador4;

  @NonNull
  public final TextView tvUninstallPositive;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private DialogPositiveSelectedBinding(@NonNull LinearLayout rootView, @NonNull TextView tvPositiveTitle, @NonNull TextView tvOpenAppDetailsPositive, @NonNull View separador2, @NonNull TextView tvVirusReportPositive, @NonNull View separador3, @NonNull TextView tvRollbackPositive, @NonNull View separador4, @NonNull TextView tvUninstallPositive) {
    this.rootView = rootView;
    this.tvPositiveTitle = tvPositiveTitle;
    this.tvOpenAppDetailsPositive = tvOpenAppDetailsPositive;
    this.separador2 = separador2;
    this.tvVirusReportPositive = tvVirusReportPositive;
    this.separador3 = separador3;
    this.tvRollbackPositive = tvRollbackPositive;
    this.separador4 = separador4;
    this.tvUninstallPositive = tvUninstallPositive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPositiveSelectedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPositiveSelectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps inflate from attaching, so the view is added once below, and only
    // when asked.
    View root = inflater.inflate(R.layout.dialog_positive_selected, parent, false);
    // Callers passing true must also pass a parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPositiveSelectedBinding bind(@NonNull View rootView) {
    // Holds the id being searched, so after a break it names the view that was not found.
    int id;
    // The labelled block lets any failed lookup jump straight to the error below, skipping
    // construction.
    missingId: {
      id = R.id.tv_positive_title;
      TextView tvPositiveTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPositiveTitle == null) {
        break missingId;
      }

      id = R.id.tv_open_app_details_positive;
      TextView tvOpenAppDetailsPositive = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenAppDetailsPositive == null) {
        break missingId;
      }

      id = R.id.separador2;
      View separador2 = ViewBindings.findChildViewById(rootView, id);
      if (separador2 == null) {
        break missingId;
      }

      id = R.id.tv_virus_report_positive;
      TextView tvVirusReportPositive = ViewBindings.findChildViewById(rootView, id);
      if (tvVirusReportPositive == null) {
        break missingId;
      }

      id = R.id.separador3;
      View separador3 = ViewBindings.findChildViewById(rootView, id);
      if (separador3 == null) {
        break missingId;
      }

      id = R.id.tv_rollback_positive;
      TextView tvRollbackPositive = ViewBindings.findChildViewById(rootView, id);
      if (tvRollbackPositive == null) {
        break missingId;
      }

      id = R.id.separador4;
      View separador4 = ViewBindings.findChildViewById(rootView, id);
      if (separador4 == null) {
        break missingId;
      }

      id = R.id.tv_uninstall_positive;
      TextView tvUninstallPositive = ViewBindings.findChildViewById(rootView, id);
      if (tvUninstallPositive == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded.
      return new DialogPositiveSelectedBinding((LinearLayout) rootView, tvPositiveTitle, tvOpenAppDetailsPositive, separador2, tvVirusReportPositive, separador3, tvRollbackPositive, separador4, tvUninstallPositive);
    }
    // getResourceName gives the name in package:id/name form, which the message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
