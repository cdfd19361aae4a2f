/*
 * Ties the views of the upcoming_releases layout to typed fields. inflate builds the layout and
 * passes its root to bind, which looks up each required child by id in a fixed order and creates
 * the binding only when every child is found. The sort row is wrapped in a nested
 * SortLayoutBinding over its own view. The first missing child stops the lookups and throws an
 * exception that names its id.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.syleria.R;

/**
 * Binding for upcoming_releases. Its root is a RelativeLayout; every child below is required.
 */
public final class UpcomingReleasesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView title;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final SortLayoutBinding sortLayout;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView loginButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout loadingView;

  /**
   * Private, so bind is the only way to get an instance; by then every field has been checked to
   * be non-null.
   */
  private UpcomingReleasesBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView title, @NonNull TabLayout tabLayout, @NonNull SortLayoutBinding sortLayout, @NonNull NestedScrollView scrollView, @NonNull TextView loginButton, @NonNull TextView description, @NonNull RecyclerView recyclerView, @NonNull RelativeLayout loadingView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.title = title;
    this.tabLayout = tabLayout;
    this.sortLayout = sortLayout;
    this.scrollView = scrollView;
    this.loginButton = loginButton;
    this.description = description;
    this.recyclerView = recyclerView;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpcomingReleasesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpcomingReleasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches by hand afterwards, so bind sees the same root either
    // way. With attachToParent true, parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.upcoming_releases, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpcomingReleasesBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so that after a failed lookup the code below the block can
    // name it.
    int id;
    // A failed lookup breaks out of this block. Success leaves through the return, so the code
    // after the block runs only after a break.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.sort_layout;
      View sortLayoutView = ViewBindings.findChildViewById(rootView, id);
      if (sortLayoutView == null) {
        break missingId;
      }
      // The found view is wrapped in its own binding rather than kept as a raw View.
      SortLayoutBinding sortLayout = SortLayoutBinding.bind(sortLayoutView);

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.login_button;
      TextView loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.loading_view;
      RelativeLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; any other root throws
      // ClassCastException here, even after every child was found.
      return new UpcomingReleasesBinding((RelativeLayout) rootView, toolbar, title, tabLayout, sortLayout, scrollView, loginButton, description, recyclerView, loadingView);
    }
    // Turns the numeric id into its full resource name, such as com.syleria:id/title, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
