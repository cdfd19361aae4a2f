/*
 * Holds typed references to the header, the two text inputs, the send button and the progress bar
 * of the suggestions layout. inflate builds the layout and passes the root to bind, which finds
 * the five views by id in a fixed order. bind throws on the first view that is missing, naming it,
 * and otherwise returns the binding with its LinearLayout root.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

/**
 * Binding for suggestions. Its root is a LinearLayout; every child below is required.
 */
public final class SuggestionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHeader;

  /**
   * Subject and suggestion are EditTexts, so their views in the layout must be EditText or a
   * subclass.
   */
  @NonNull
  public final EditText edtSubject;

  @NonNull
  public final EditText edtSuggestion;

  @NonNull
  public final TextView btnSend;

  /**
   * Required like the others; bind checks only that the view exists, not whether it is visible.
   */
  @NonNull
  public final ProgressBar pbSuggestions;

  private SuggestionsBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHeader, @NonNull EditText edtSubject, @NonNull EditText edtSuggestion, @NonNull TextView btnSend, @NonNull ProgressBar pbSuggestions) {
    this.rootView = rootView;
    this.tvHeader = tvHeader;
    this.edtSubject = edtSubject;
    this.edtSuggestion = edtSuggestion;
    this.btnSend = btnSend;
    this.pbSuggestions = pbSuggestions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SuggestionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SuggestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only guides the root's layout params here; false keeps inflate from
    // attaching it.
    View root = inflater.inflate(R.layout.suggestions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SuggestionsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block and id make one shared exit: any failed lookup breaks out with id naming
    // the view.
    missingId: {
      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.edt_subject;
      EditText edtSubject = ViewBindings.findChildViewById(rootView, id);
      if (edtSubject == null) {
        break missingId;
      }

      id = R.id.edt_suggestion;
      EditText edtSuggestion = ViewBindings.findChildViewById(rootView, id);
      if (edtSuggestion == null) {
        break missingId;
      }

      // btnSend is a TextView, not a Button, so the layout can use either, as Button extends
      // TextView.
      id = R.id.btn_send;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.pb_suggestions;
      ProgressBar pbSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (pbSuggestions == null) {
        break missingId;
      }

      return new SuggestionsBinding((LinearLayout) rootView, tvHeader, edtSubject, edtSuggestion, btnSend, pbSuggestions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
