/*
 * Binds the activity_profile layout, whose root is a ScrollView, to eleven typed fields covering
 * the account card, the avatar, text rows and a logout button. Callers get an instance from either
 * inflate overload or from bind on an existing view. The inflate overloads always route through
 * bind, so the same lookup rules apply to both paths. bind resolves each view by ID and builds the
 * object only when all of them are present; otherwise it throws before any field is assigned.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class ActivityProfileBinding implements ViewBinding {
  /**
   * The scrolling container returned by getRoot. Its type comes from the cast in bind, which
   * assumes the layout's top element is a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialCardView cardMember;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView menuSettings;

  @NonNull
  public final TextView menuSubscription;

  @NonNull
  public final TextView menuUsage;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvExpiry;

  @NonNull
  public final TextView tvMemberLevel;

  @NonNull
  public final TextView tvPlanName;

  /**
   * Each argument is stored once in a final field. The fields are never reassigned, so the
   * references stay tied to the one view tree passed to bind.
   */
  private ActivityProfileBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogout,
      @NonNull MaterialCardView cardMember, @NonNull ImageView ivAvatar,
      @NonNull TextView menuSettings, @NonNull TextView menuSubscription,
      @NonNull TextView menuUsage, @NonNull MaterialToolbar toolbar, @NonNull TextView tvEmail,
      @NonNull TextView tvExpiry, @NonNull TextView tvMemberLevel, @NonNull TextView tvPlanName) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.cardMember = cardMember;
    this.ivAvatar = ivAvatar;
    this.menuSettings = menuSettings;
    this.menuSubscription = menuSubscription;
    this.menuUsage = menuUsage;
    this.toolbar = toolbar;
    this.tvEmail = tvEmail;
    this.tvExpiry = tvExpiry;
    this.tvMemberLevel = tvMemberLevel;
    this.tvPlanName = tvPlanName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attachment; the caller is
    // responsible for placing the root, for example via setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then attaches by hand if asked, so the parent can supply layout
    // parameters even when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // Passing true with a null parent reaches parent.addView and throws a NullPointerException
    // after the layout has already been inflated.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Looks up every required view in order; the first one missing is reported by its ID.
    int id;
    // The labelled block lets any failed lookup jump straight past the constructor call to the
    // throw below; id holds the ID that failed.
    missingId: {
      id = R.id.btnLogout;
      // ViewBindings.findChildViewById searches the views under rootView, not rootView itself. A
      // view that is absent or of a different class stops the binding.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      // Order matters only for the error message. If both menuUsage and tvExpiry were missing,
      // menuUsage would be reported because it is looked up earlier.
      id = R.id.cardMember;
      MaterialCardView cardMember = ViewBindings.findChildViewById(rootView, id);
      if (cardMember == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      TextView menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menuSubscription;
      TextView menuSubscription = ViewBindings.findChildViewById(rootView, id);
      if (menuSubscription == null) {
        break missingId;
      }

      id = R.id.menuUsage;
      TextView menuUsage = ViewBindings.findChildViewById(rootView, id);
      if (menuUsage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvExpiry;
      TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiry == null) {
        break missingId;
      }

      id = R.id.tvMemberLevel;
      TextView tvMemberLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberLevel == null) {
        break missingId;
      }

      id = R.id.tvPlanName;
      TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanName == null) {
        break missingId;
      }

      // The cast succeeds only if the view passed to bind is a ScrollView; a view of any other
      // type throws a ClassCastException here, after all lookups passed.
      return new ActivityProfileBinding((ScrollView) rootView, btnLogout, cardMember, ivAvatar,
          menuSettings, menuSubscription, menuUsage, toolbar, tvEmail, tvExpiry, tvMemberLevel,
          tvPlanName);
    }
    // Reached only through a break, so id is never unset here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
