/*
 * Binds the main app bar and calendar layout to typed fields covering the toolbar, the month and
 * date titles, seven weekday titles, the calendar widget, the event list and the ad container.
 * inflate builds the tree from R.layout.app_bar_main and hands its root to bind. bind looks up
 * each child by id in a fixed order and throws on the first one missing. The root LinearLayout
 * serves both as the binding's root and as viewCalendarBg.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;
import com.google.android.material.appbar.AppBarLayout;
import com.kizitonwose.calendarview.CalendarView;

public final class AppBarMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout actionBar;

  @NonNull
  public final FrameLayout adBannerContainer;

  @NonNull
  public final LinearLayout calendarAllViews;

  @NonNull
  public final CalendarView calendarView;

  @NonNull
  public final AppCompatTextView currentDateTitle;

  /**
   * day1Title through day7Title are seven separate required TextViews, so a layout lacking any one
   * of them makes bind throw.
   */
  @NonNull
  public final TextView day1Title;

  @NonNull
  public final TextView day2Title;

  @NonNull
  public final TextView day3Title;

  @NonNull
  public final TextView day4Title;

  @NonNull
  public final TextView day5Title;

  @NonNull
  public final TextView day6Title;

  @NonNull
  public final TextView day7Title;

  @NonNull
  public final FrameLayout divider;

  @NonNull
  public final ImageView editMenu;

  @NonNull
  public final ImageView imageCalendarBg;

  @NonNull
  public final RecyclerView listEvents;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView topMonthTitle;

  /**
   * Refers to the same object as rootView; see bind.
   */
  @NonNull
  public final LinearLayout viewCalendarBg;

  private AppBarMainBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout actionBar,
      @NonNull FrameLayout adBannerContainer, @NonNull LinearLayout calendarAllViews,
      @NonNull CalendarView calendarView, @NonNull AppCompatTextView currentDateTitle,
      @NonNull TextView day1Title, @NonNull TextView day2Title, @NonNull TextView day3Title,
      @NonNull TextView day4Title, @NonNull TextView day5Title, @NonNull TextView day6Title,
      @NonNull TextView day7Title, @NonNull FrameLayout divider, @NonNull ImageView editMenu,
      @NonNull ImageView imageCalendarBg, @NonNull RecyclerView listEvents,
      @NonNull Toolbar toolbar, @NonNull AppCompatTextView topMonthTitle,
      @NonNull LinearLayout viewCalendarBg) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.adBannerContainer = adBannerContainer;
    this.calendarAllViews = calendarAllViews;
    this.calendarView = calendarView;
    this.currentDateTitle = currentDateTitle;
    this.day1Title = day1Title;
    this.day2Title = day2Title;
    this.day3Title = day3Title;
    this.day4Title = day4Title;
    this.day5Title = day5Title;
    this.day6Title = day6Title;
    this.day7Title = day7Title;
    this.divider = divider;
    this.editMenu = editMenu;
    this.imageCalendarBg = imageCalendarBg;
    this.listEvents = listEvents;
    this.toolbar = toolbar;
    this.topMonthTitle = topMonthTitle;
    this.viewCalendarBg = viewCalendarBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's root, using parent only to build
    // layout params. Attaching happens in the branch below.
    View root = inflater.inflate(R.layout.app_bar_main, parent, false);
    if (attachToParent) {
      // A true flag needs a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups go in declaration order. For example, if action_bar and adBannerContainer are found
    // but calendarAllViews is not, the block is left with id = R.id.calendarAllViews, and
    // calendarView, listEvents and the rest are never searched.
    missingId: {
      id = R.id.action_bar;
      AppBarLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.adBannerContainer;
      FrameLayout adBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (adBannerContainer == null) {
        break missingId;
      }

      id = R.id.calendarAllViews;
      LinearLayout calendarAllViews = ViewBindings.findChildViewById(rootView, id);
      if (calendarAllViews == null) {
        break missingId;
      }

      id = R.id.calendarView;
      // This is the CalendarView class from the imported com.kizitonwose library, not the platform
      // widget. The view behind this id must be that class, or the assignment fails with
      // ClassCastException.
      CalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.current_date_title;
      AppCompatTextView currentDateTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentDateTitle == null) {
        break missingId;
      }

      id = R.id.day1Title;
      TextView day1Title = ViewBindings.findChildViewById(rootView, id);
      if (day1Title == null) {
        break missingId;
      }

      id = R.id.day2Title;
      TextView day2Title = ViewBindings.findChildViewById(rootView, id);
      if (day2Title == null) {
        break missingId;
      }

      id = R.id.day3Title;
      TextView day3Title = ViewBindings.findChildViewById(rootView, id);
      if (day3Title == null) {
        break missingId;
      }

      id = R.id.day4Title;
      TextView day4Title = ViewBindings.findChildViewById(rootView, id);
      if (day4Title == null) {
        break missingId;
      }

      id = R.id.day5Title;
      TextView day5Title = ViewBindings.findChildViewById(rootView, id);
      if (day5Title == null) {
        break missingId;
      }

      id = R.id.day6Title;
      TextView day6Title = ViewBindings.findChildViewById(rootView, id);
      if (day6Title == null) {
        break missingId;
      }

      id = R.id.day7Title;
      TextView day7Title = ViewBindings.findChildViewById(rootView, id);
      if (day7Title == null) {
        break missingId;
      }

      id = R.id.divider;
      FrameLayout divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.edit_menu;
      ImageView editMenu = ViewBindings.findChildViewById(rootView, id);
      if (editMenu == null) {
        break missingId;
      }

      id = R.id.imageCalendarBg;
      ImageView imageCalendarBg = ViewBindings.findChildViewById(rootView, id);
      if (imageCalendarBg == null) {
        break missingId;
      }

      id = R.id.listEvents;
      RecyclerView listEvents = ViewBindings.findChildViewById(rootView, id);
      if (listEvents == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.top_month_title;
      AppCompatTextView topMonthTitle = ViewBindings.findChildViewById(rootView, id);
      if (topMonthTitle == null) {
        break missingId;
      }

      // The root itself is viewCalendarBg. findChildViewById searches only below the root, so this
      // view is taken by casting rootView instead of by lookup and can never be reported missing.
      // A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout viewCalendarBg = (LinearLayout) rootView;

      // Both casts yield the same object, so getRoot() and viewCalendarBg return one view.
      return new AppBarMainBinding((LinearLayout) rootView, actionBar, adBannerContainer,
          calendarAllViews, calendarView, currentDateTitle, day1Title, day2Title, day3Title,
          day4Title, day5Title, day6Title, day7Title, divider, editMenu, imageCalendarBg,
          listEvents, toolbar, topMonthTitle, viewCalendarBg);
    }
    // Builds the message from the full resource name, e.g. ending in id/calendarAllViews for the
    // case traced above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
