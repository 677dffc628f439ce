/*
 * Binds the activity_settings layout, exposing its twenty-seven required child views and its
 * LinearLayout root as final fields. inflate builds the tree detached, attaches it to the parent
 * only when asked, and passes the root to bind. bind can also be applied directly to a root that
 * was inflated elsewhere. It looks up the views by resource id in a fixed order, constructs the
 * binding only when every one is found, and otherwise throws naming the first missing id. Because
 * lookup is by id below the root, a view's position in the layout does not matter; only its
 * presence and type do.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field's type must match the layout element, here a FrameLayout or a subclass; otherwise
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout adBannerContainer;

  /**
   * Some btn fields are LinearLayouts and others are TextViews, each following its layout element.
   * Changing an element's tag in the layout therefore requires changing the matching type here and
   * in bind.
   */
  @NonNull
  public final LinearLayout btnAlarmSound;

  @NonNull
  public final TextView btnBackup;

  @NonNull
  public final TextView btnFonts;

  @NonNull
  public final TextView btnRateUs;

  @NonNull
  public final TextView btnRestore;

  @NonNull
  public final LinearLayout btnSelectCountry;

  @NonNull
  public final LinearLayout btnSelectLanguage;

  @NonNull
  public final LinearLayout btnTimeFormat;

  @NonNull
  public final LinearLayout btnWeekStart;

  @NonNull
  public final TextView currentCountryTV;

  @NonNull
  public final TextView currentLanguageTV;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout itemBgColor;

  @NonNull
  public final LinearLayout itemEventColor;

  @NonNull
  public final LinearLayout itemTextColor;

  @NonNull
  public final SwitchCompat switchBirthdayEvents;

  @NonNull
  public final SwitchCompat switchCalendarPhoto;

  @NonNull
  public final SwitchCompat switchGoogleEvents;

  @NonNull
  public final TextView titleSettings;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAlarmSound;

  @NonNull
  public final TextView tvTimeFormat;

  @NonNull
  public final TextView tvWeekStart;

  /**
   * Declared as plain View, so any view under this id is accepted without a cast failure.
   */
  @NonNull
  public final View viewBgColor;

  @NonNull
  public final View viewEventColor;

  @NonNull
  public final View viewTextColor;

  /**
   * Private; instances come only from bind, which passes views all found under the same root, so
   * the public fields are never null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adBannerContainer, @NonNull LinearLayout btnAlarmSound,
      @NonNull TextView btnBackup, @NonNull TextView btnFonts, @NonNull TextView btnRateUs,
      @NonNull TextView btnRestore, @NonNull LinearLayout btnSelectCountry,
      @NonNull LinearLayout btnSelectLanguage, @NonNull LinearLayout btnTimeFormat,
      @NonNull LinearLayout btnWeekStart, @NonNull TextView currentCountryTV,
      @NonNull TextView currentLanguageTV, @NonNull ImageView imageView,
      @NonNull LinearLayout itemBgColor, @NonNull LinearLayout itemEventColor,
      @NonNull LinearLayout itemTextColor, @NonNull SwitchCompat switchBirthdayEvents,
      @NonNull SwitchCompat switchCalendarPhoto, @NonNull SwitchCompat switchGoogleEvents,
      @NonNull TextView titleSettings, @NonNull Toolbar toolbar, @NonNull TextView tvAlarmSound,
      @NonNull TextView tvTimeFormat, @NonNull TextView tvWeekStart, @NonNull View viewBgColor,
      @NonNull View viewEventColor, @NonNull View viewTextColor) {
    this.rootView = rootView;
    this.adBannerContainer = adBannerContainer;
    this.btnAlarmSound = btnAlarmSound;
    this.btnBackup = btnBackup;
    this.btnFonts = btnFonts;
    this.btnRateUs = btnRateUs;
    this.btnRestore = btnRestore;
    this.btnSelectCountry = btnSelectCountry;
    this.btnSelectLanguage = btnSelectLanguage;
    this.btnTimeFormat = btnTimeFormat;
    this.btnWeekStart = btnWeekStart;
    this.currentCountryTV = currentCountryTV;
    this.currentLanguageTV = currentLanguageTV;
    this.imageView = imageView;
    this.itemBgColor = itemBgColor;
    this.itemEventColor = itemEventColor;
    this.itemTextColor = itemTextColor;
    this.switchBirthdayEvents = switchBirthdayEvents;
    this.switchCalendarPhoto = switchCalendarPhoto;
    this.switchGoogleEvents = switchGoogleEvents;
    this.titleSettings = titleSettings;
    this.toolbar = toolbar;
    this.tvAlarmSound = tvAlarmSound;
    this.tvTimeFormat = tvTimeFormat;
    this.tvWeekStart = tvWeekStart;
    this.viewBgColor = viewBgColor;
    this.viewEventColor = viewEventColor;
    this.viewTextColor = viewTextColor;
  }

  /**
   * Returns the root that was passed to bind, narrowed to LinearLayout by the cast there.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attaching, so inflate returns the layout root, which
    // bind needs, rather than the parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds its resource id.
    int id;
    // The labeled block turns each failed check into a jump past the constructor to the shared
    // error code.
    missingId: {
      id = R.id.adBannerContainer;
      // findChildViewById searches below rootView. Its generic result is cast to the declared type
      // on assignment, so a view of an unexpected class under this id throws ClassCastException
      // before the null check.
      FrameLayout adBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (adBannerContainer == null) {
        break missingId;
      }

      id = R.id.btnAlarmSound;
      LinearLayout btnAlarmSound = ViewBindings.findChildViewById(rootView, id);
      if (btnAlarmSound == null) {
        break missingId;
      }

      id = R.id.btnBackup;
      TextView btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnFonts;
      TextView btnFonts = ViewBindings.findChildViewById(rootView, id);
      if (btnFonts == null) {
        break missingId;
      }

      id = R.id.btnRateUs;
      TextView btnRateUs = ViewBindings.findChildViewById(rootView, id);
      if (btnRateUs == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      TextView btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnSelectCountry;
      LinearLayout btnSelectCountry = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectCountry == null) {
        break missingId;
      }

      id = R.id.btnSelectLanguage;
      LinearLayout btnSelectLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectLanguage == null) {
        break missingId;
      }

      id = R.id.btnTimeFormat;
      LinearLayout btnTimeFormat = ViewBindings.findChildViewById(rootView, id);
      if (btnTimeFormat == null) {
        break missingId;
      }

      id = R.id.btnWeekStart;
      LinearLayout btnWeekStart = ViewBindings.findChildViewById(rootView, id);
      if (btnWeekStart == null) {
        break missingId;
      }

      id = R.id.currentCountryTV;
      TextView currentCountryTV = ViewBindings.findChildViewById(rootView, id);
      if (currentCountryTV == null) {
        break missingId;
      }

      id = R.id.currentLanguageTV;
      TextView currentLanguageTV = ViewBindings.findChildViewById(rootView, id);
      if (currentLanguageTV == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.itemBgColor;
      LinearLayout itemBgColor = ViewBindings.findChildViewById(rootView, id);
      if (itemBgColor == null) {
        break missingId;
      }

      id = R.id.itemEventColor;
      LinearLayout itemEventColor = ViewBindings.findChildViewById(rootView, id);
      if (itemEventColor == null) {
        break missingId;
      }

      id = R.id.itemTextColor;
      LinearLayout itemTextColor = ViewBindings.findChildViewById(rootView, id);
      if (itemTextColor == null) {
        break missingId;
      }

      id = R.id.switchBirthdayEvents;
      SwitchCompat switchBirthdayEvents = ViewBindings.findChildViewById(rootView, id);
      if (switchBirthdayEvents == null) {
        break missingId;
      }

      id = R.id.switchCalendarPhoto;
      SwitchCompat switchCalendarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (switchCalendarPhoto == null) {
        break missingId;
      }

      id = R.id.switchGoogleEvents;
      SwitchCompat switchGoogleEvents = ViewBindings.findChildViewById(rootView, id);
      if (switchGoogleEvents == null) {
        break missingId;
      }

      id = R.id.title_settings;
      TextView titleSettings = ViewBindings.findChildViewById(rootView, id);
      if (titleSettings == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAlarmSound;
      TextView tvAlarmSound = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmSound == null) {
        break missingId;
      }

      id = R.id.tvTimeFormat;
      TextView tvTimeFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeFormat == null) {
        break missingId;
      }

      id = R.id.tvWeekStart;
      TextView tvWeekStart = ViewBindings.findChildViewById(rootView, id);
      if (tvWeekStart == null) {
        break missingId;
      }

      id = R.id.viewBgColor;
      // View is the most general type, so this assignment cannot fail on class; only a missing
      // view stops it.
      View viewBgColor = ViewBindings.findChildViewById(rootView, id);
      if (viewBgColor == null) {
        break missingId;
      }

      id = R.id.viewEventColor;
      View viewEventColor = ViewBindings.findChildViewById(rootView, id);
      if (viewEventColor == null) {
        break missingId;
      }

      id = R.id.viewTextColor;
      View viewTextColor = ViewBindings.findChildViewById(rootView, id);
      if (viewTextColor == null) {
        break missingId;
      }

      // Runs only after all twenty-seven checks pass. The cast of the root to LinearLayout comes
      // last, so a tree that has every id but a different root type fails here.
      return new ActivitySettingsBinding((LinearLayout) rootView, adBannerContainer,
          btnAlarmSound, btnBackup, btnFonts, btnRateUs, btnRestore, btnSelectCountry,
          btnSelectLanguage, btnTimeFormat, btnWeekStart, currentCountryTV, currentLanguageTV,
          imageView, itemBgColor, itemEventColor, itemTextColor, switchBirthdayEvents,
          switchCalendarPhoto, switchGoogleEvents, titleSettings, toolbar, tvAlarmSound,
          tvTimeFormat, tvWeekStart, viewBgColor, viewEventColor, viewTextColor);
    }
    // getResourceName gives the full name, for example
    // "com.zalrevio.kalendarium:id/btnBackup". No binding is returned on this path.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding. If btnAlarmSound and btnFonts are both
    // missing, the message names only btnAlarmSound, whose lookup comes earlier.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
