/*
 * Gives typed access to the seven views of the slide_movible layout under a ScrollView root: a
 * logo image, a question text, three answer texts and two answer rows. Both inflate overloads
 * inflate that layout and pass it to bind. bind resolves each view by id in a fixed order and
 * builds the instance only when all seven exist. Callers read the public final fields, which never
 * change after construction.
 */
package com.syleria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syleria.R;

public final class SlideMovibleBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView ivLogoSlideN;

  @NonNull
  public final LinearLayout llAnswerRow1SlideN;

  @NonNull
  public final LinearLayout llAnswerRow2SlideN;

  @NonNull
  public final TextView tvAnswer1SlideN;

  @NonNull
  public final TextView tvAnswer2SlideN;

  @NonNull
  public final TextView tvAnswer3SlideN;

  @NonNull
  public final TextView tvQuestionSlideN;

  private SlideMovibleBinding(@NonNull ScrollView rootView, @NonNull ImageView ivLogoSlideN,
      @NonNull LinearLayout llAnswerRow1SlideN, @NonNull LinearLayout llAnswerRow2SlideN,
      @NonNull TextView tvAnswer1SlideN, @NonNull TextView tvAnswer2SlideN,
      @NonNull TextView tvAnswer3SlideN, @NonNull TextView tvQuestionSlideN) {
    this.rootView = rootView;
    this.ivLogoSlideN = ivLogoSlideN;
    this.llAnswerRow1SlideN = llAnswerRow1SlideN;
    this.llAnswerRow2SlideN = llAnswerRow2SlideN;
    this.tvAnswer1SlideN = tvAnswer1SlideN;
    this.tvAnswer2SlideN = tvAnswer2SlideN;
    this.tvAnswer3SlideN = tvAnswer3SlideN;
    this.tvQuestionSlideN = tvQuestionSlideN;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideMovibleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SlideMovibleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater returning the ScrollView itself rather than the parent. When
    // attachToParent is true the code adds the view to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.slide_movible, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideMovibleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.iv_logo_slide_n;
      // Each lookup searches rootView's descendants at any depth. A view moved into a nested
      // container is still found as long as its id stays the same.
      ImageView ivLogoSlideN = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoSlideN == null) {
        break missingId;
      }

      id = R.id.ll_answer_row_1_slide_n;
      LinearLayout llAnswerRow1SlideN = ViewBindings.findChildViewById(rootView, id);
      if (llAnswerRow1SlideN == null) {
        break missingId;
      }

      id = R.id.ll_answer_row_2_slide_n;
      LinearLayout llAnswerRow2SlideN = ViewBindings.findChildViewById(rootView, id);
      if (llAnswerRow2SlideN == null) {
        break missingId;
      }

      id = R.id.tv_answer_1_slide_n;
      // Example: the first three lookups succeed and tv_answer_1_slide_n is absent. id then holds
      // R.id.tv_answer_1_slide_n when the break jumps out, and that name ends the exception
      // message.
      TextView tvAnswer1SlideN = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer1SlideN == null) {
        break missingId;
      }

      id = R.id.tv_answer_2_slide_n;
      TextView tvAnswer2SlideN = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer2SlideN == null) {
        break missingId;
      }

      id = R.id.tv_answer_3_slide_n;
      TextView tvAnswer3SlideN = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer3SlideN == null) {
        break missingId;
      }

      id = R.id.tv_question_slide_n;
      TextView tvQuestionSlideN = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionSlideN == null) {
        break missingId;
      }

      // All seven arguments are non-null here, because every null lookup breaks out earlier. The
      // root must be a ScrollView, or this cast throws ClassCastException.
      return new SlideMovibleBinding((ScrollView) rootView, ivLogoSlideN, llAnswerRow1SlideN,
          llAnswerRow2SlideN, tvAnswer1SlideN, tvAnswer2SlideN, tvAnswer3SlideN, tvQuestionSlideN);
    }
    // id is always one of the R.id values assigned above, so getResourceName gets a real resource
    // to name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
