/*
 * Binds the test_activity layout, a LinearLayout with a Button and a TextView, to typed fields;
 * the inflate overloads inflate it and call bind, which checks both children and throws a
 * NullPointerException naming the first one missing.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class TestActivityBinding implements ViewBinding {
  /**
   * Root exposed through getRoot as a LinearLayout, matching the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btDownload;

  @NonNull
  public final TextView tvOutput;

  private TestActivityBinding(@NonNull LinearLayout rootView, @NonNull Button btDownload,
      @NonNull TextView tvOutput) {
    this.rootView = rootView;
    this.btDownload = btDownload;
    this.tvOutput = tvOutput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate does not attach, so it returns the layout root; attaching is done below when
    // requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.test_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // Looked up before tv_output, so a layout missing both reports bt_download.
      id = R.id.bt_download;
      Button btDownload = ViewBindings.findChildViewById(rootView, id);
      if (btDownload == null) {
        break missingId;
      }

      id = R.id.tv_output;
      TextView tvOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvOutput == null) {
        break missingId;
      }

      // Only these two children are required; any other views in the layout get no field in this
      // class.
      return new TestActivityBinding((LinearLayout) rootView, btDownload, tvOutput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
