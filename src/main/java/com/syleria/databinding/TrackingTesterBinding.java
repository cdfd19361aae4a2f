/*
 * Turns the views of the tracking_tester layout into typed, final fields. The inflate methods
 * build the layout from the resource and may add it to a parent, then pass the root to bind. bind
 * looks up each required child by id in a fixed order. If every lookup succeeds, it builds the
 * instance and casts the root to RelativeLayout. Otherwise it throws a NullPointerException naming
 * the first id that was not found, so a returned binding never holds a null field.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

/**
 * Instances come only from bind, through the private constructor, so each field below is set once
 * and points into the same view tree as getRoot().
 */
public final class TrackingTesterBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot() typed as
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox cbCompressedTracking;

  @NonNull
  public final Button consoleClearBt;

  @NonNull
  public final TextView consoleDetallesTv;

  @NonNull
  public final Button consoleGoDown;

  @NonNull
  public final Button consoleGoUp;

  @NonNull
  public final EditText etUrlConsole;

  @NonNull
  public final Button executeTrackingBt;

  @NonNull
  public final HorizontalScrollView hsvButtons;

  @NonNull
  public final LinearLayout llButtonsBottom;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Button trackingGetDevice;

  @NonNull
  public final Button trackingGetFileToUpload;

  @NonNull
  public final Button trackingGetStatus;

  @NonNull
  public final Button trackingGetUpdates;

  @NonNull
  public final Button trackingSaveDevice;

  @NonNull
  public final Button trackingSaveTracking;

  @NonNull
  public final Button trackingStatus;

  private TrackingTesterBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox cbCompressedTracking, @NonNull Button consoleClearBt,
      @NonNull TextView consoleDetallesTv, @NonNull Button consoleGoDown,
      @NonNull Button consoleGoUp, @NonNull EditText etUrlConsole,
      @NonNull Button executeTrackingBt, @NonNull HorizontalScrollView hsvButtons,
      @NonNull LinearLayout llButtonsBottom, @NonNull ScrollView scrollView,
      @NonNull Button trackingGetDevice, @NonNull Button trackingGetFileToUpload,
      @NonNull Button trackingGetStatus, @NonNull Button trackingGetUpdates,
      @NonNull Button trackingSaveDevice, @NonNull Button trackingSaveTracking,
      @NonNull Button trackingStatus) {
    this.rootView = rootView;
    this.cbCompressedTracking = cbCompressedTracking;
    this.consoleClearBt = consoleClearBt;
    this.consoleDetallesTv = consoleDetallesTv;
    this.consoleGoDown = consoleGoDown;
    this.consoleGoUp = consoleGoUp;
    this.etUrlConsole = etUrlConsole;
    this.executeTrackingBt = executeTrackingBt;
    this.hsvButtons = hsvButtons;
    this.llButtonsBottom = llButtonsBottom;
    this.scrollView = scrollView;
    this.trackingGetDevice = trackingGetDevice;
    this.trackingGetFileToUpload = trackingGetFileToUpload;
    this.trackingGetStatus = trackingGetStatus;
    this.trackingGetUpdates = trackingGetUpdates;
    this.trackingSaveDevice = trackingSaveDevice;
    this.trackingSaveTracking = trackingSaveTracking;
    this.trackingStatus = trackingStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view object that was passed to bind, cast to RelativeLayout.
    return rootView;
  }

  @NonNull
  public static TrackingTesterBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no parent to build layout params from, so the root's
    // layout attributes from XML are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackingTesterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching. With true, the inflater would return the parent
    // rather than the layout root, and bind would then search the wrong view. The parent still
    // supplies layout params when it is non-null.
    View root = inflater.inflate(R.layout.tracking_tester, parent, false);
    // Passing true with a null parent makes parent.addView throw a NullPointerException, so a
    // caller that asks for attachment must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackingTesterBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block used as a one-exit failure path: every failed lookup breaks out with id still
    // holding the id that failed. Control reaches the code after the block only on failure,
    // because the success path returns from inside it.
    missingId: {
      id = R.id.cb_compressed_tracking;
      // findChildViewById searches the descendants of rootView and yields null when no view has
      // the id. When several views are missing, the first one in this lookup order is the one
      // reported.
      CheckBox cbCompressedTracking = ViewBindings.findChildViewById(rootView, id);
      if (cbCompressedTracking == null) {
        break missingId;
      }

      id = R.id.console_clear_bt;
      Button consoleClearBt = ViewBindings.findChildViewById(rootView, id);
      if (consoleClearBt == null) {
        break missingId;
      }

      id = R.id.console_detalles_tv;
      TextView consoleDetallesTv = ViewBindings.findChildViewById(rootView, id);
      if (consoleDetallesTv == null) {
        break missingId;
      }

      id = R.id.console_go_down;
      Button consoleGoDown = ViewBindings.findChildViewById(rootView, id);
      if (consoleGoDown == null) {
        break missingId;
      }

      id = R.id.console_go_up;
      Button consoleGoUp = ViewBindings.findChildViewById(rootView, id);
      if (consoleGoUp == null) {
        break missingId;
      }

      id = R.id.et_url_console;
      EditText etUrlConsole = ViewBindings.findChildViewById(rootView, id);
      if (etUrlConsole == null) {
        break missingId;
      }

      id = R.id.execute_tracking_bt;
      Button executeTrackingBt = ViewBindings.findChildViewById(rootView, id);
      if (executeTrackingBt == null) {
        break missingId;
      }

      id = R.id.hsv_buttons;
      HorizontalScrollView hsvButtons = ViewBindings.findChildViewById(rootView, id);
      if (hsvButtons == null) {
        break missingId;
      }

      id = R.id.ll_buttons_bottom;
      LinearLayout llButtonsBottom = ViewBindings.findChildViewById(rootView, id);
      if (llButtonsBottom == null) {
        break missingId;
      }

      // Unlike the other lookups, this id uses camelCase, so its name in the error message appears
      // in that form.
      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tracking_get_device;
      Button trackingGetDevice = ViewBindings.findChildViewById(rootView, id);
      if (trackingGetDevice == null) {
        break missingId;
      }

      id = R.id.tracking_get_file_to_upload;
      Button trackingGetFileToUpload = ViewBindings.findChildViewById(rootView, id);
      if (trackingGetFileToUpload == null) {
        break missingId;
      }

      id = R.id.tracking_get_status;
      Button trackingGetStatus = ViewBindings.findChildViewById(rootView, id);
      if (trackingGetStatus == null) {
        break missingId;
      }

      id = R.id.tracking_get_updates;
      Button trackingGetUpdates = ViewBindings.findChildViewById(rootView, id);
      if (trackingGetUpdates == null) {
        break missingId;
      }

      id = R.id.tracking_save_device;
      Button trackingSaveDevice = ViewBindings.findChildViewById(rootView, id);
      if (trackingSaveDevice == null) {
        break missingId;
      }

      id = R.id.tracking_save_tracking;
      Button trackingSaveTracking = ViewBindings.findChildViewById(rootView, id);
      if (trackingSaveTracking == null) {
        break missingId;
      }

      id = R.id.tracking_status;
      Button trackingStatus = ViewBindings.findChildViewById(rootView, id);
      if (trackingStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout. Binding a view of any other
      // type throws ClassCastException here, after all the child lookups have passed.
      return new TrackingTesterBinding((RelativeLayout) rootView, cbCompressedTracking,
          consoleClearBt, consoleDetallesTv, consoleGoDown, consoleGoUp, etUrlConsole,
          executeTrackingBt, hsvButtons, llButtonsBottom, scrollView, trackingGetDevice,
          trackingGetFileToUpload, trackingGetStatus, trackingGetUpdates, trackingSaveDevice,
          trackingSaveTracking, trackingStatus);
    }
    // getResourceName turns the numeric id into its full "package:type/entry" name. For example, a
    // missing console_go_up button yields a name ending in "id/console_go_up".
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with the resolved resource name, so the exception points
    // at the exact view that is missing from the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
