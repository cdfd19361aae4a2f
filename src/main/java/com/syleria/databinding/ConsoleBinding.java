/*
 * Gives typed access to the views of the console layout so callers never look them up by ID
 * themselves. Both inflate overloads inflate R.layout.console and pass the root to bind, which
 * resolves each required child and hands them all to the private constructor. bind can also be
 * called directly on a root inflated elsewhere. An instance only holds view references and keeps
 * no other state. A layout lacking any required ID fails in bind with a NullPointerException
 * instead of yielding a null field.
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

public final class ConsoleBinding implements ViewBinding {
  /**
   * Root of the layout, private here and returned by getRoot, whose return type is narrowed from
   * View to RelativeLayout to match the cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * These public fields are final and assigned once by the constructor from views bind has already
   * checked, so they are never null on a built instance.
   */
  @NonNull
  public final CheckBox cbCompressedTracking;

  @NonNull
  public final Button consoleClearBt;

  @NonNull
  public final TextView consoleDetallesTv;

  @NonNull
  public final Button consoleDeviceData;

  @NonNull
  public final Button consoleDownload;

  @NonNull
  public final Button consoleExecuteTrackingBt;

  @NonNull
  public final Button consoleGetUrlApkBt;

  @NonNull
  public final Button consoleGoDown;

  @NonNull
  public final Button consoleGoUp;

  @NonNull
  public final Button consoleLogcat;

  @NonNull
  public final Button consoleReadBbdd;

  @NonNull
  public final Button consoleRoot;

  @NonNull
  public final Button consoleStatus;

  @NonNull
  public final Button consoleStatusDownload;

  @NonNull
  public final Button consoleTest2;

  @NonNull
  public final Button consoleTvDevice;

  @NonNull
  public final Button consoleUtdIap;

  @NonNull
  public final Button consoleUtdServices;

  @NonNull
  public final EditText etUrlConsole;

  /**
   * Layout containers are bound next to the controls, so callers reach both scroll views and the
   * bottom LinearLayout without extra lookups.
   */
  @NonNull
  public final HorizontalScrollView hsvButtons;

  @NonNull
  public final LinearLayout llButtonsBottom;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Private, so the only way to get an instance is bind; arguments arrive in the same order as the
   * fields and are stored as given.
   */
  private ConsoleBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox cbCompressedTracking,
      @NonNull Button consoleClearBt, @NonNull TextView consoleDetallesTv,
      @NonNull Button consoleDeviceData, @NonNull Button consoleDownload,
      @NonNull Button consoleExecuteTrackingBt, @NonNull Button consoleGetUrlApkBt,
      @NonNull Button consoleGoDown, @NonNull Button consoleGoUp, @NonNull Button consoleLogcat,
      @NonNull Button consoleReadBbdd, @NonNull Button consoleRoot, @NonNull Button consoleStatus,
      @NonNull Button consoleStatusDownload, @NonNull Button consoleTest2,
      @NonNull Button consoleTvDevice, @NonNull Button consoleUtdIap,
      @NonNull Button consoleUtdServices, @NonNull EditText etUrlConsole,
      @NonNull HorizontalScrollView hsvButtons, @NonNull LinearLayout llButtonsBottom,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.cbCompressedTracking = cbCompressedTracking;
    this.consoleClearBt = consoleClearBt;
    this.consoleDetallesTv = consoleDetallesTv;
    this.consoleDeviceData = consoleDeviceData;
    this.consoleDownload = consoleDownload;
    this.consoleExecuteTrackingBt = consoleExecuteTrackingBt;
    this.consoleGetUrlApkBt = consoleGetUrlApkBt;
    this.consoleGoDown = consoleGoDown;
    this.consoleGoUp = consoleGoUp;
    this.consoleLogcat = consoleLogcat;
    this.consoleReadBbdd = consoleReadBbdd;
    this.consoleRoot = consoleRoot;
    this.consoleStatus = consoleStatus;
    this.consoleStatusDownload = consoleStatusDownload;
    this.consoleTest2 = consoleTest2;
    this.consoleTvDevice = consoleTvDevice;
    this.consoleUtdIap = consoleUtdIap;
    this.consoleUtdServices = consoleUtdServices;
    this.etUrlConsole = etUrlConsole;
    this.hsvButtons = hsvButtons;
    this.llButtonsBottom = llButtonsBottom;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root gets no layout params from a container and
   * the caller must add it to a hierarchy.
   */
  @NonNull
  public static ConsoleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConsoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attachToParent is true: attaching inside inflate would
    // make it return parent instead of the layout root, and bind needs the layout root.
    View root = inflater.inflate(R.layout.console, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a layout missing a required child throws here even though its
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Does no inflating of its own; rootView must be the root of a console layout, and must be a
   * RelativeLayout because of the cast before the return.
   */
  @NonNull
  public static ConsoleBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still names the view that was not
      // found.
      id = R.id.cb_compressed_tracking;
      // findChildViewById searches the views beneath rootView rather than rootView itself, so
      // every required ID must sit on a descendant.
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

      id = R.id.console_device_data;
      Button consoleDeviceData = ViewBindings.findChildViewById(rootView, id);
      if (consoleDeviceData == null) {
        break missingId;
      }

      id = R.id.console_download;
      Button consoleDownload = ViewBindings.findChildViewById(rootView, id);
      if (consoleDownload == null) {
        break missingId;
      }

      id = R.id.console_execute_tracking_bt;
      Button consoleExecuteTrackingBt = ViewBindings.findChildViewById(rootView, id);
      if (consoleExecuteTrackingBt == null) {
        break missingId;
      }

      id = R.id.console_get_url_apk_bt;
      Button consoleGetUrlApkBt = ViewBindings.findChildViewById(rootView, id);
      if (consoleGetUrlApkBt == null) {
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

      id = R.id.console_logcat;
      Button consoleLogcat = ViewBindings.findChildViewById(rootView, id);
      if (consoleLogcat == null) {
        break missingId;
      }

      id = R.id.console_read_bbdd;
      Button consoleReadBbdd = ViewBindings.findChildViewById(rootView, id);
      if (consoleReadBbdd == null) {
        break missingId;
      }

      id = R.id.console_root;
      Button consoleRoot = ViewBindings.findChildViewById(rootView, id);
      if (consoleRoot == null) {
        break missingId;
      }

      id = R.id.console_status;
      Button consoleStatus = ViewBindings.findChildViewById(rootView, id);
      if (consoleStatus == null) {
        break missingId;
      }

      id = R.id.console_status_download;
      Button consoleStatusDownload = ViewBindings.findChildViewById(rootView, id);
      if (consoleStatusDownload == null) {
        break missingId;
      }

      id = R.id.console_test2;
      Button consoleTest2 = ViewBindings.findChildViewById(rootView, id);
      if (consoleTest2 == null) {
        break missingId;
      }

      id = R.id.console_tv_device;
      Button consoleTvDevice = ViewBindings.findChildViewById(rootView, id);
      if (consoleTvDevice == null) {
        break missingId;
      }

      id = R.id.console_utd_iap;
      Button consoleUtdIap = ViewBindings.findChildViewById(rootView, id);
      if (consoleUtdIap == null) {
        break missingId;
      }

      id = R.id.console_utd_services;
      Button consoleUtdServices = ViewBindings.findChildViewById(rootView, id);
      if (consoleUtdServices == null) {
        break missingId;
      }

      id = R.id.et_url_console;
      EditText etUrlConsole = ViewBindings.findChildViewById(rootView, id);
      if (etUrlConsole == null) {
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

      // Final lookup of the 22; reaching the return means every required child exists.
      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a RelativeLayout; no other
      // check is made on the root's type.
      return new ConsoleBinding((RelativeLayout) rootView, cbCompressedTracking, consoleClearBt,
          consoleDetallesTv, consoleDeviceData, consoleDownload, consoleExecuteTrackingBt,
          consoleGetUrlApkBt, consoleGoDown, consoleGoUp, consoleLogcat, consoleReadBbdd,
          consoleRoot, consoleStatus, consoleStatusDownload, consoleTest2, consoleTvDevice,
          consoleUtdIap, consoleUtdServices, etUrlConsole, hsvButtons, llButtonsBottom, scrollView);
    }
    // id holds the failed ID: if only console_go_up is absent, eight lookups succeed, the ninth
    // breaks out and the message ends with that view's full resource name. With several absent,
    // only the earliest in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
