/*
 * Gives the localization screen typed access to eighteen views: nine ImageViews color1 to color9,
 * a selectedColor ImageView, several TextViews, a CardView, a HorizontalScrollView and a Button.
 * inflate builds the layout and hands its root to bind. bind looks each view up by id, in the
 * order the constructor takes them, and passes them with the root cast to LinearLayout to the
 * private constructor. A layout whose top element is not a LinearLayout fails at that cast, and a
 * layout missing any of the ids fails with that id named. All fields are final, so a binding never
 * changes after construction.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;

/**
 * Typed handles to the id-bearing views of activity_localization. Built only through bind, which
 * refuses to construct it unless every view is found.
 */
public final class ActivityLocalizationBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, typed as LinearLayout to match the cast in
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * color1 to color9 are separate fields, one per id; bind checks them from 1 to 9 before any
   * other view.
   */
  @NonNull
  public final ImageView color1;

  @NonNull
  public final ImageView color2;

  @NonNull
  public final ImageView color3;

  @NonNull
  public final ImageView color4;

  @NonNull
  public final ImageView color5;

  @NonNull
  public final ImageView color6;

  @NonNull
  public final ImageView color7;

  @NonNull
  public final ImageView color8;

  @NonNull
  public final ImageView color9;

  @NonNull
  public final TextView countryTV;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final CardView selectColorCV;

  @NonNull
  public final TextView selectColorTV;

  @NonNull
  public final TextView selectLanguageTV;

  @NonNull
  public final ImageView selectedColor;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView timeFormatTV;

  @NonNull
  public final TextView weekStartTV;

  /**
   * Only bind calls this, after each argument has been found non-null, which is what the NonNull
   * marks on the fields rest on.
   */
  private ActivityLocalizationBinding(@NonNull LinearLayout rootView, @NonNull ImageView color1,
      @NonNull ImageView color2, @NonNull ImageView color3, @NonNull ImageView color4,
      @NonNull ImageView color5, @NonNull ImageView color6, @NonNull ImageView color7,
      @NonNull ImageView color8, @NonNull ImageView color9, @NonNull TextView countryTV,
      @NonNull HorizontalScrollView scrollView, @NonNull CardView selectColorCV,
      @NonNull TextView selectColorTV, @NonNull TextView selectLanguageTV,
      @NonNull ImageView selectedColor, @NonNull Button startButton,
      @NonNull TextView timeFormatTV, @NonNull TextView weekStartTV) {
    this.rootView = rootView;
    this.color1 = color1;
    this.color2 = color2;
    this.color3 = color3;
    this.color4 = color4;
    this.color5 = color5;
    this.color6 = color6;
    this.color7 = color7;
    this.color8 = color8;
    this.color9 = color9;
    this.countryTV = countryTV;
    this.scrollView = scrollView;
    this.selectColorCV = selectColorCV;
    this.selectColorTV = selectColorTV;
    this.selectLanguageTV = selectLanguageTV;
    this.selectedColor = selectedColor;
    this.startButton = startButton;
    this.timeFormatTV = timeFormatTV;
    this.weekStartTV = weekStartTV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalizationBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent and attaches nothing, so the root gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never given to the inflater; asking it to attach would make it return the
    // parent instead of the layout root that bind needs, so the root is added by hand below.
    View root = inflater.inflate(R.layout.activity_localization, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here, so attaching requires a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalizationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      // Each step sets id before the lookup, so when a break leaves the block id still names the
      // view that was not found.
      id = R.id.color1;
      ImageView color1 = ViewBindings.findChildViewById(rootView, id);
      if (color1 == null) {
        break missingId;
      }

      id = R.id.color2;
      ImageView color2 = ViewBindings.findChildViewById(rootView, id);
      if (color2 == null) {
        break missingId;
      }

      id = R.id.color3;
      ImageView color3 = ViewBindings.findChildViewById(rootView, id);
      if (color3 == null) {
        break missingId;
      }

      id = R.id.color4;
      ImageView color4 = ViewBindings.findChildViewById(rootView, id);
      if (color4 == null) {
        break missingId;
      }

      id = R.id.color5;
      ImageView color5 = ViewBindings.findChildViewById(rootView, id);
      if (color5 == null) {
        break missingId;
      }

      id = R.id.color6;
      ImageView color6 = ViewBindings.findChildViewById(rootView, id);
      if (color6 == null) {
        break missingId;
      }

      id = R.id.color7;
      ImageView color7 = ViewBindings.findChildViewById(rootView, id);
      if (color7 == null) {
        break missingId;
      }

      id = R.id.color8;
      ImageView color8 = ViewBindings.findChildViewById(rootView, id);
      if (color8 == null) {
        break missingId;
      }

      id = R.id.color9;
      ImageView color9 = ViewBindings.findChildViewById(rootView, id);
      if (color9 == null) {
        break missingId;
      }

      id = R.id.countryTV;
      TextView countryTV = ViewBindings.findChildViewById(rootView, id);
      if (countryTV == null) {
        break missingId;
      }

      id = R.id.scrollView;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectColorCV;
      CardView selectColorCV = ViewBindings.findChildViewById(rootView, id);
      if (selectColorCV == null) {
        break missingId;
      }

      id = R.id.selectColorTV;
      TextView selectColorTV = ViewBindings.findChildViewById(rootView, id);
      if (selectColorTV == null) {
        break missingId;
      }

      id = R.id.selectLanguageTV;
      TextView selectLanguageTV = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguageTV == null) {
        break missingId;
      }

      id = R.id.selectedColor;
      ImageView selectedColor = ViewBindings.findChildViewById(rootView, id);
      if (selectedColor == null) {
        break missingId;
      }

      id = R.id.startButton;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.timeFormatTV;
      TextView timeFormatTV = ViewBindings.findChildViewById(rootView, id);
      if (timeFormatTV == null) {
        break missingId;
      }

      id = R.id.weekStartTV;
      TextView weekStartTV = ViewBindings.findChildViewById(rootView, id);
      if (weekStartTV == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; argument order must match the
      // constructor's parameter order, as several share a type and a swap would still compile.
      return new ActivityLocalizationBinding((LinearLayout) rootView, color1, color2, color3,
          color4, color5, color6, color7, color8, color9, countryTV, scrollView, selectColorCV,
          selectColorTV, selectLanguageTV, selectedColor, startButton, timeFormatTV, weekStartTV);
    }
    // getResourceName gives the package-qualified name of the id, so the exception names the exact
    // view id missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
