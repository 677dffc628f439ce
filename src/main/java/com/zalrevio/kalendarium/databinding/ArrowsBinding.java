/*
 * Wraps the arrows layout, exposing only its root LinearLayout. inflate builds the tree, and bind
 * checks and casts the root without looking up any child views.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrevio.kalendarium.R;

public final class ArrowsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ArrowsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArrowsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArrowsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.arrows, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArrowsBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root and the cast below are the only ways bind can fail. The
    // null case throws with message "rootView" instead of a missing-id message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ArrowsBinding((LinearLayout) rootView);
  }
}
