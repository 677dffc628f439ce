/*
 * Binds the start screen layout to typed view fields. Either inflate overload builds the tree from
 * R.layout.activity_start and passes its root to bind. bind looks up each required child by id in
 * a fixed order. It returns a binding holding all nine views, or throws naming the first id that
 * could not be found.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView ivLaunchLogo;

  @NonNull
  public final TextView privacyPolicyBtn;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final View view;

  private ActivityStartBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appName,
      @NonNull CardView cardView, @NonNull Guideline guideline, @NonNull ImageView ivLaunchLogo,
      @NonNull TextView privacyPolicyBtn, @NonNull Button startButton,
      @NonNull TextView textView2, @NonNull TextView textView4, @NonNull View view) {
    this.rootView = rootView;
    this.appName = appName;
    this.cardView = cardView;
    this.guideline = guideline;
    this.ivLaunchLogo = ivLaunchLogo;
    this.privacyPolicyBtn = privacyPolicyBtn;
    this.startButton = startButton;
    this.textView2 = textView2;
    this.textView4 = textView4;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from it while
    // still returning the layout's own root, not the parent. Attaching is left to the branch
    // below.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      // A true flag needs a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Only the first missing view in this sequence is reported. For example, if app_name is found
    // but cardView is not, id holds R.id.cardView when the block is left and the later views are
    // never looked up.
    missingId: {
      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.ivLaunchLogo;
      ImageView ivLaunchLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLaunchLogo == null) {
        break missingId;
      }

      id = R.id.privacy_policy_btn;
      TextView privacyPolicyBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyBtn == null) {
        break missingId;
      }

      id = R.id.start_button;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityStartBinding((ConstraintLayout) rootView, appName, cardView, guideline,
          ivLaunchLogo, privacyPolicyBtn, startButton, textView2, textView4, view);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, so the message
    // names the view, e.g. id/cardView, rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
