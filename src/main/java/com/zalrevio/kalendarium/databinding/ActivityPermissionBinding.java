/*
 * Gives typed references to the views of the activity_permission layout, so callers reach them
 * without repeated lookups. inflate builds the view tree detached, attaches it to a parent only
 * when asked, and then passes the root to bind. bind can also be called directly on a root that
 * was inflated elsewhere. It looks up twenty required children by resource id in a fixed order and
 * builds the binding only if every one is found; otherwise it throws. Every field is final and
 * non-null, so one binding always reflects a single inflated tree.
 */
package com.zalrevio.kalendarium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevio.kalendarium.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;

public final class ActivityPermissionBinding implements ViewBinding {
  /**
   * The inflated root is kept private and handed out only through getRoot. bind casts it to
   * ConstraintLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group: setting its visibility applies to every view it references, so the
   * referenced views can be shown or hidden with one call.
   */
  @NonNull
  public final Group consentGroup;

  @NonNull
  public final SwitchCompat consentSwitch;

  @NonNull
  public final MaterialDivider dividerConsent;

  @NonNull
  public final MaterialDivider dividerNotification;

  @NonNull
  public final MaterialDivider dividerTopOverlay;

  @NonNull
  public final MaterialButton finishButton;

  @NonNull
  public final AppCompatImageView icConsent;

  @NonNull
  public final AppCompatImageView icNotification;

  @NonNull
  public final AppCompatImageView icTopOverlay;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final SwitchCompat notificationSwitch;

  @NonNull
  public final NestedScrollView permissionView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final SwitchCompat topOverlaySwitch;

  @NonNull
  public final TextView txtConsent;

  @NonNull
  public final TextView txtConsentDesc;

  @NonNull
  public final TextView txtNotification;

  @NonNull
  public final TextView txtNotificationDesc;

  @NonNull
  public final TextView txtTopOverlay;

  @NonNull
  public final TextView txtTopOverlayDesc;

  /**
   * Private, so every instance comes from bind, which passes only non-null views found under the
   * same root; the constructor itself just stores them.
   */
  private ActivityPermissionBinding(@NonNull ConstraintLayout rootView, @NonNull Group consentGroup,
      @NonNull SwitchCompat consentSwitch, @NonNull MaterialDivider dividerConsent,
      @NonNull MaterialDivider dividerNotification, @NonNull MaterialDivider dividerTopOverlay,
      @NonNull MaterialButton finishButton, @NonNull AppCompatImageView icConsent,
      @NonNull AppCompatImageView icNotification, @NonNull AppCompatImageView icTopOverlay,
      @NonNull AppCompatImageView imageView, @NonNull SwitchCompat notificationSwitch,
      @NonNull NestedScrollView permissionView, @NonNull TextView textView,
      @NonNull SwitchCompat topOverlaySwitch, @NonNull TextView txtConsent,
      @NonNull TextView txtConsentDesc, @NonNull TextView txtNotification,
      @NonNull TextView txtNotificationDesc, @NonNull TextView txtTopOverlay,
      @NonNull TextView txtTopOverlayDesc) {
    this.rootView = rootView;
    this.consentGroup = consentGroup;
    this.consentSwitch = consentSwitch;
    this.dividerConsent = dividerConsent;
    this.dividerNotification = dividerNotification;
    this.dividerTopOverlay = dividerTopOverlay;
    this.finishButton = finishButton;
    this.icConsent = icConsent;
    this.icNotification = icNotification;
    this.icTopOverlay = icTopOverlay;
    this.imageView = imageView;
    this.notificationSwitch = notificationSwitch;
    this.permissionView = permissionView;
    this.textView = textView;
    this.topOverlaySwitch = topOverlaySwitch;
    this.txtConsent = txtConsent;
    this.txtConsentDesc = txtConsentDesc;
    this.txtNotification = txtNotification;
    this.txtNotificationDesc = txtNotificationDesc;
    this.txtTopOverlay = txtTopOverlay;
    this.txtTopOverlayDesc = txtTopOverlayDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach argument is always false, so the returned View is the layout root rather than the
    // parent. A parent that is passed still lets the inflater build layout params for the root.
    View root = inflater.inflate(R.layout.activity_permission, parent, false);
    // Attaching is done by hand after inflation. When attachToParent is true a parent must be
    // supplied, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share a single path, so both inflate overloads fail in the same way
    // when a view is missing.
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds its resource id.
    int id;
    // The labeled block lets any failed lookup jump past the constructor to the shared error code
    // with a single break, instead of nesting twenty checks.
    missingId: {
      id = R.id.consentGroup;
      // findChildViewById searches the views below rootView. Its generic result is cast to the
      // declared type on assignment, so a view of another class under this id throws
      // ClassCastException rather than reaching the break.
      Group consentGroup = ViewBindings.findChildViewById(rootView, id);
      if (consentGroup == null) {
        break missingId;
      }

      id = R.id.consent_switch;
      SwitchCompat consentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (consentSwitch == null) {
        break missingId;
      }

      id = R.id.divider_consent;
      MaterialDivider dividerConsent = ViewBindings.findChildViewById(rootView, id);
      if (dividerConsent == null) {
        break missingId;
      }

      id = R.id.divider_notification;
      MaterialDivider dividerNotification = ViewBindings.findChildViewById(rootView, id);
      if (dividerNotification == null) {
        break missingId;
      }

      id = R.id.divider_top_overlay;
      MaterialDivider dividerTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (dividerTopOverlay == null) {
        break missingId;
      }

      id = R.id.finishButton;
      MaterialButton finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.ic_consent;
      AppCompatImageView icConsent = ViewBindings.findChildViewById(rootView, id);
      if (icConsent == null) {
        break missingId;
      }

      id = R.id.ic_notification;
      AppCompatImageView icNotification = ViewBindings.findChildViewById(rootView, id);
      if (icNotification == null) {
        break missingId;
      }

      id = R.id.ic_top_overlay;
      AppCompatImageView icTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (icTopOverlay == null) {
        break missingId;
      }

      id = R.id.imageView;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.notification_switch;
      SwitchCompat notificationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationSwitch == null) {
        break missingId;
      }

      id = R.id.permission_view;
      NestedScrollView permissionView = ViewBindings.findChildViewById(rootView, id);
      if (permissionView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.top_overlay_switch;
      SwitchCompat topOverlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (topOverlaySwitch == null) {
        break missingId;
      }

      id = R.id.txt_consent;
      TextView txtConsent = ViewBindings.findChildViewById(rootView, id);
      if (txtConsent == null) {
        break missingId;
      }

      id = R.id.txt_consent_desc;
      TextView txtConsentDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtConsentDesc == null) {
        break missingId;
      }

      id = R.id.txt_notification;
      TextView txtNotification = ViewBindings.findChildViewById(rootView, id);
      if (txtNotification == null) {
        break missingId;
      }

      id = R.id.txt_notification_desc;
      TextView txtNotificationDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtNotificationDesc == null) {
        break missingId;
      }

      id = R.id.txt_top_overlay;
      TextView txtTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (txtTopOverlay == null) {
        break missingId;
      }

      id = R.id.txt_top_overlay_desc;
      TextView txtTopOverlayDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtTopOverlayDesc == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed. The cast of the root happens here, after
      // the child checks.
      return new ActivityPermissionBinding((ConstraintLayout) rootView, consentGroup, consentSwitch,
          dividerConsent, dividerNotification, dividerTopOverlay, finishButton, icConsent,
          icNotification, icTopOverlay, imageView, notificationSwitch, permissionView, textView,
          topOverlaySwitch, txtConsent, txtConsentDesc, txtNotification, txtNotificationDesc,
          txtTopOverlay, txtTopOverlayDesc);
    }
    // getResourceName yields the full "package:type/entry" form, for example
    // "com.zalrevio.kalendarium:id/finishButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly filled binding. If both consent_switch
    // and finishButton are absent, only consent_switch is named, because its lookup comes first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
