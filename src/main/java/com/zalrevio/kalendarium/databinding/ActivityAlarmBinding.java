/*
 * Gives the alarm screen typed access to its views. Either inflate overload creates the layout and
 * passes its root to bind, which looks up the five required views by id in a fixed order and
 * builds the binding only when each one is found. The first absent view stops the lookup and is
 * reported by resource name in a NullPointerException. The root itself is not looked up but cast
 * to LinearLayout, so the layout's top element must be one.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;
import com.zalrevio.kalendarium.util.SwipeButton;

/**
 * Binding for activity_alarm: the event name, date and time, the swipe-to-dismiss control and the
 * banner container, under a LinearLayout root.
 */
public final class ActivityAlarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwipeButton btnDismissSwipe;

  @NonNull
  public final FrameLayout mBannerContainer;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvEventName;

  @NonNull
  public final TextView tvTime;

  private ActivityAlarmBinding(@NonNull LinearLayout rootView,
      @NonNull SwipeButton btnDismissSwipe, @NonNull FrameLayout mBannerContainer,
      @NonNull TextView tvDate, @NonNull TextView tvEventName, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnDismissSwipe = btnDismissSwipe;
    this.mBannerContainer = mBannerContainer;
    this.tvDate = tvDate;
    this.tvEventName = tvEventName;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false so the layout's own root comes back rather than
    // the parent; parent is still passed so the root gets layout params suited to it.
    View root = inflater.inflate(R.layout.activity_alarm, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnDismissSwipe;
      SwipeButton btnDismissSwipe = ViewBindings.findChildViewById(rootView, id);
      if (btnDismissSwipe == null) {
        break missingId;
      }

      id = R.id.mBannerContainer;
      FrameLayout mBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (mBannerContainer == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvEventName;
      TextView tvEventName = ViewBindings.findChildViewById(rootView, id);
      if (tvEventName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ActivityAlarmBinding((LinearLayout) rootView, btnDismissSwipe, mBannerContainer,
          tvDate, tvEventName, tvTime);
    }
    // The id left from the failed lookup becomes its full resource name; with tvDate and tvTime
    // both absent, only tvDate is reported because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
