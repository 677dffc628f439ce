/*
 * Binds the layout for a single calendar day cell: day and week texts, a normal and a holiday
 * background, and two event dots. inflate builds the tree from R.layout.calendar_day_layout and
 * passes its root to bind. bind finds each of the six children by id in declaration order,
 * returning a binding only when all exist. Otherwise it throws naming the first missing id.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;

public final class CalendarDayLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This and calendarDayEventDot are typed as plain View, so any view class in the layout
   * satisfies them.
   */
  @NonNull
  public final View calendarDayAlarmedEventDot;

  @NonNull
  public final FrameLayout calendarDayBackground;

  @NonNull
  public final View calendarDayEventDot;

  /**
   * A separate required FrameLayout from calendarDayBackground; bind fails if either is absent.
   */
  @NonNull
  public final FrameLayout calendarDayHolidayBackground;

  @NonNull
  public final TextView calendarDayText;

  @NonNull
  public final TextView calendarWeekText;

  private CalendarDayLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull View calendarDayAlarmedEventDot, @NonNull FrameLayout calendarDayBackground,
      @NonNull View calendarDayEventDot, @NonNull FrameLayout calendarDayHolidayBackground,
      @NonNull TextView calendarDayText, @NonNull TextView calendarWeekText) {
    this.rootView = rootView;
    this.calendarDayAlarmedEventDot = calendarDayAlarmedEventDot;
    this.calendarDayBackground = calendarDayBackground;
    this.calendarDayEventDot = calendarDayEventDot;
    this.calendarDayHolidayBackground = calendarDayHolidayBackground;
    this.calendarDayText = calendarDayText;
    this.calendarWeekText = calendarWeekText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarDayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the cell root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarDayLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the cell's own root while parent, if given,
    // supplies layout params.
    View root = inflater.inflate(R.layout.calendar_day_layout, parent, false);
    if (attachToParent) {
      // A true flag needs a non-null parent, as addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarDayLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If the dots and calendarDayBackground exist but calendarDayHolidayBackground does not, id is
    // R.id.calendarDayHolidayBackground when the block ends. calendarDayText and calendarWeekText
    // are then never searched.
    missingId: {
      id = R.id.calendarDayAlarmedEventDot;
      View calendarDayAlarmedEventDot = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayAlarmedEventDot == null) {
        break missingId;
      }

      id = R.id.calendarDayBackground;
      FrameLayout calendarDayBackground = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayBackground == null) {
        break missingId;
      }

      id = R.id.calendarDayEventDot;
      View calendarDayEventDot = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayEventDot == null) {
        break missingId;
      }

      id = R.id.calendarDayHolidayBackground;
      FrameLayout calendarDayHolidayBackground = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayHolidayBackground == null) {
        break missingId;
      }

      id = R.id.calendarDayText;
      TextView calendarDayText = ViewBindings.findChildViewById(rootView, id);
      if (calendarDayText == null) {
        break missingId;
      }

      id = R.id.calendarWeekText;
      TextView calendarWeekText = ViewBindings.findChildViewById(rootView, id);
      if (calendarWeekText == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout, otherwise ClassCastException.
      return new CalendarDayLayoutBinding((RelativeLayout) rootView, calendarDayAlarmedEventDot,
          calendarDayBackground, calendarDayEventDot, calendarDayHolidayBackground,
          calendarDayText, calendarWeekText);
    }
    // Converts the int id to its full resource name so the exception text identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
