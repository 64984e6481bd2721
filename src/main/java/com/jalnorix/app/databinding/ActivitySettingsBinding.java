/*
 * Holds direct references to the views of R.layout.activity_settings so callers reach them through
 * fields instead of repeated id lookups. An instance comes either from inflate, which inflates the
 * layout and hands its root to bind, or from bind called on a root the caller already has. bind
 * looks up each required id in a fixed order and builds the instance only if every one is found;
 * the first missing id ends the search and is reported by resource name in a NullPointerException.
 * Every field is final and set once in the private constructor, so an instance never points at a
 * different view tree.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.jalnorix.app.R;

/**
 * Implementing ViewBinding lets code that only knows the ViewBinding type still reach the root
 * through getRoot.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout there; private and exposed only through getRoot,
   * which narrows ViewBinding's return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnGoBack;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final ImageView btnTwitter;

  @NonNull
  public final MaterialButton btnUpgrade;

  @NonNull
  public final ImageView btnXiaohongshu;

  @NonNull
  public final MaterialCardView cardGuide;

  @NonNull
  public final MaterialCardView cardLogout;

  @NonNull
  public final MaterialCardView cardUser;

  @NonNull
  public final LinearLayout layoutFreeUser;

  @NonNull
  public final LinearLayout layoutNoLogin;

  @NonNull
  public final LinearLayout layoutProUser;

  @NonNull
  public final LinearLayout rowClipboardTranslate;

  @NonNull
  public final LinearLayout rowContact;

  @NonNull
  public final LinearLayout rowCoupon;

  @NonNull
  public final LinearLayout rowCustomEngine;

  @NonNull
  public final LinearLayout rowDefaultBrowser;

  @NonNull
  public final LinearLayout rowEngine;

  @NonNull
  public final LinearLayout rowFavSync;

  @NonNull
  public final LinearLayout rowFeedback;

  @NonNull
  public final LinearLayout rowFloatingBubble;

  @NonNull
  public final LinearLayout rowGlossary;

  @NonNull
  public final LinearLayout rowExport;

  @NonNull
  public final LinearLayout rowNewUserTask;

  @NonNull
  public final LinearLayout rowNotification;

  @NonNull
  public final LinearLayout rowOpenSource;

  @NonNull
  public final LinearLayout rowPrivacy;

  @NonNull
  public final LinearLayout rowRate;

  @NonNull
  public final LinearLayout rowShare;

  @NonNull
  public final LinearLayout rowTranslateRules;

  @NonNull
  public final LinearLayout rowTranslateSettings;

  @NonNull
  public final LinearLayout rowUiSettings;

  @NonNull
  public final LinearLayout rowUserInfo;

  @NonNull
  public final LinearLayout rowWebInputTs;

  /**
   * Two switch classes appear, MaterialSwitch and SwitchCompat; each field's type has to match the
   * class the layout declares for that id, because bind assigns the lookup result straight to this
   * type and a mismatch throws ClassCastException.
   */
  @NonNull
  public final MaterialSwitch switchClipboardTranslate;

  @NonNull
  public final SwitchCompat switchDefaultBrowser;

  @NonNull
  public final SwitchCompat switchFavSync;

  @NonNull
  public final MaterialSwitch switchFloatingBubble;

  @NonNull
  public final SwitchCompat switchNotification;

  @NonNull
  public final SwitchCompat switchWebInputTs;

  /**
   * R.id.toolbar names a MaterialToolbar in the subscription layout, but here the same id is a
   * ConstraintLayout, so the field type, not the id, tells which class to expect.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvContactEmail;

  @NonNull
  public final TextView tvExtVersion;

  @NonNull
  public final TextView tvProLevel;

  @NonNull
  public final TextView tvProType;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvVersion;

  /**
   * Takes every view by position; with long runs of LinearLayout parameters the compiler cannot
   * catch two being swapped, so the arguments in bind must follow this parameter list exactly,
   * including rowExport, which sits after rowShare here though its field is declared after
   * rowGlossary.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnGoBack,
      @NonNull MaterialButton btnLogin, @NonNull ImageView btnTwitter,
      @NonNull MaterialButton btnUpgrade, @NonNull ImageView btnXiaohongshu,
      @NonNull MaterialCardView cardGuide, @NonNull MaterialCardView cardLogout,
      @NonNull MaterialCardView cardUser, @NonNull LinearLayout layoutFreeUser,
      @NonNull LinearLayout layoutNoLogin, @NonNull LinearLayout layoutProUser,
      @NonNull LinearLayout rowClipboardTranslate, @NonNull LinearLayout rowContact,
      @NonNull LinearLayout rowCoupon, @NonNull LinearLayout rowCustomEngine,
      @NonNull LinearLayout rowDefaultBrowser, @NonNull LinearLayout rowEngine,
      @NonNull LinearLayout rowFavSync, @NonNull LinearLayout rowFeedback,
      @NonNull LinearLayout rowFloatingBubble, @NonNull LinearLayout rowGlossary,
      @NonNull LinearLayout rowNewUserTask, @NonNull LinearLayout rowNotification,
      @NonNull LinearLayout rowOpenSource, @NonNull LinearLayout rowPrivacy,
      @NonNull LinearLayout rowRate, @NonNull LinearLayout rowShare,
      @NonNull LinearLayout rowExport,
      @NonNull LinearLayout rowTranslateRules, @NonNull LinearLayout rowTranslateSettings,
      @NonNull LinearLayout rowUiSettings, @NonNull LinearLayout rowUserInfo,
      @NonNull LinearLayout rowWebInputTs, @NonNull MaterialSwitch switchClipboardTranslate,
      @NonNull SwitchCompat switchDefaultBrowser, @NonNull SwitchCompat switchFavSync,
      @NonNull MaterialSwitch switchFloatingBubble, @NonNull SwitchCompat switchNotification,
      @NonNull SwitchCompat switchWebInputTs, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvContactEmail, @NonNull TextView tvExtVersion, @NonNull TextView tvProLevel,
      @NonNull TextView tvProType, @NonNull TextView tvUserName, @NonNull TextView tvVersion) {
    // No parameter is checked here because bind has already shown each one is non-null before
    // calling.
    this.rootView = rootView;
    this.btnGoBack = btnGoBack;
    this.btnLogin = btnLogin;
    this.btnTwitter = btnTwitter;
    this.btnUpgrade = btnUpgrade;
    this.btnXiaohongshu = btnXiaohongshu;
    this.cardGuide = cardGuide;
    this.cardLogout = cardLogout;
    this.cardUser = cardUser;
    this.layoutFreeUser = layoutFreeUser;
    this.layoutNoLogin = layoutNoLogin;
    this.layoutProUser = layoutProUser;
    this.rowClipboardTranslate = rowClipboardTranslate;
    this.rowContact = rowContact;
    this.rowCoupon = rowCoupon;
    this.rowCustomEngine = rowCustomEngine;
    this.rowDefaultBrowser = rowDefaultBrowser;
    this.rowEngine = rowEngine;
    this.rowFavSync = rowFavSync;
    this.rowFeedback = rowFeedback;
    this.rowFloatingBubble = rowFloatingBubble;
    this.rowGlossary = rowGlossary;
    this.rowExport = rowExport;
    this.rowNewUserTask = rowNewUserTask;
    this.rowNotification = rowNotification;
    this.rowOpenSource = rowOpenSource;
    this.rowPrivacy = rowPrivacy;
    this.rowRate = rowRate;
    this.rowShare = rowShare;
    this.rowTranslateRules = rowTranslateRules;
    this.rowTranslateSettings = rowTranslateSettings;
    this.rowUiSettings = rowUiSettings;
    this.rowUserInfo = rowUserInfo;
    this.rowWebInputTs = rowWebInputTs;
    this.switchClipboardTranslate = switchClipboardTranslate;
    this.switchDefaultBrowser = switchDefaultBrowser;
    this.switchFavSync = switchFavSync;
    this.switchFloatingBubble = switchFloatingBubble;
    this.switchNotification = switchNotification;
    this.switchWebInputTs = switchWebInputTs;
    this.toolbar = toolbar;
    this.tvContactEmail = tvContactEmail;
    this.tvExtVersion = tvExtVersion;
    this.tvProLevel = tvProLevel;
    this.tvProType = tvProType;
    this.tvUserName = tvUserName;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, layout attributes on the root that depend on a parent's LayoutParams are not
   * applied; use the three-argument form when the eventual parent is known.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so inflate returns the layout's own root
    // rather than parent; bind needs that root, and handing it parent would point its cast and
    // lookups at the wrong view. A non-null parent still supplies LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException. Attaching happens before bind, so if a view is missing the root has
    // already been added to parent when bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the required ids; the root itself must be a LinearLayout,
   * or the final cast throws ClassCastException after every lookup has succeeded.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id that failed,
    // which the code after the block turns into the message.
    int id;
    // Each lookup sets id first and breaks out on null, so the first absent view in this order
    // stops the search and later ids are never looked up. Reaching the end of the block means all
    // were found and it returns; leaving it by break always ends in the throw below.
    missingId: {
      id = R.id.btnGoBack;
      // findChildViewById searches below rootView; its generic result is cast to the local's
      // declared type, so a view with this id but another class throws ClassCastException instead
      // of yielding null.
      ImageButton btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }
      id = R.id.btnTwitter;
      ImageView btnTwitter = ViewBindings.findChildViewById(rootView, id);
      if (btnTwitter == null) {
        break missingId;
      }
      id = R.id.btnUpgrade;
      MaterialButton btnUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgrade == null) {
        break missingId;
      }
      id = R.id.btnXiaohongshu;
      ImageView btnXiaohongshu = ViewBindings.findChildViewById(rootView, id);
      if (btnXiaohongshu == null) {
        break missingId;
      }
      id = R.id.cardGuide;
      MaterialCardView cardGuide = ViewBindings.findChildViewById(rootView, id);
      if (cardGuide == null) {
        break missingId;
      }
      id = R.id.cardLogout;
      MaterialCardView cardLogout = ViewBindings.findChildViewById(rootView, id);
      if (cardLogout == null) {
        break missingId;
      }
      id = R.id.cardUser;
      MaterialCardView cardUser = ViewBindings.findChildViewById(rootView, id);
      if (cardUser == null) {
        break missingId;
      }
      id = R.id.layoutFreeUser;
      LinearLayout layoutFreeUser = ViewBindings.findChildViewById(rootView, id);
      if (layoutFreeUser == null) {
        break missingId;
      }
      id = R.id.layoutNoLogin;
      LinearLayout layoutNoLogin = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoLogin == null) {
        break missingId;
      }
      id = R.id.layoutProUser;
      LinearLayout layoutProUser = ViewBindings.findChildViewById(rootView, id);
      if (layoutProUser == null) {
        break missingId;
      }
      id = R.id.rowClipboardTranslate;
      LinearLayout rowClipboardTranslate = ViewBindings.findChildViewById(rootView, id);
      if (rowClipboardTranslate == null) {
        break missingId;
      }
      id = R.id.rowContact;
      LinearLayout rowContact = ViewBindings.findChildViewById(rootView, id);
      if (rowContact == null) {
        break missingId;
      }
      id = R.id.rowCoupon;
      LinearLayout rowCoupon = ViewBindings.findChildViewById(rootView, id);
      if (rowCoupon == null) {
        break missingId;
      }
      id = R.id.rowCustomEngine;
      LinearLayout rowCustomEngine = ViewBindings.findChildViewById(rootView, id);
      if (rowCustomEngine == null) {
        break missingId;
      }
      id = R.id.rowDefaultBrowser;
      LinearLayout rowDefaultBrowser = ViewBindings.findChildViewById(rootView, id);
      if (rowDefaultBrowser == null) {
        break missingId;
      }
      id = R.id.rowEngine;
      LinearLayout rowEngine = ViewBindings.findChildViewById(rootView, id);
      if (rowEngine == null) {
        break missingId;
      }
      id = R.id.rowFavSync;
      LinearLayout rowFavSync = ViewBindings.findChildViewById(rootView, id);
      if (rowFavSync == null) {
        break missingId;
      }
      id = R.id.rowFeedback;
      LinearLayout rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }
      id = R.id.rowFloatingBubble;
      LinearLayout rowFloatingBubble = ViewBindings.findChildViewById(rootView, id);
      if (rowFloatingBubble == null) {
        break missingId;
      }
      id = R.id.rowGlossary;
      LinearLayout rowGlossary = ViewBindings.findChildViewById(rootView, id);
      if (rowGlossary == null) {
        break missingId;
      }
      // Looked up between rowGlossary and rowNewUserTask; lookup order only decides which id is
      // reported when several are absent and has no effect on constructor argument order.
      id = R.id.rowExport;
      LinearLayout rowExport = ViewBindings.findChildViewById(rootView, id);
      if (rowExport == null) {
        break missingId;
      }
      id = R.id.rowNewUserTask;
      LinearLayout rowNewUserTask = ViewBindings.findChildViewById(rootView, id);
      if (rowNewUserTask == null) {
        break missingId;
      }
      id = R.id.rowNotification;
      LinearLayout rowNotification = ViewBindings.findChildViewById(rootView, id);
      if (rowNotification == null) {
        break missingId;
      }
      id = R.id.rowOpenSource;
      LinearLayout rowOpenSource = ViewBindings.findChildViewById(rootView, id);
      if (rowOpenSource == null) {
        break missingId;
      }
      id = R.id.rowPrivacy;
      LinearLayout rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }
      id = R.id.rowRate;
      LinearLayout rowRate = ViewBindings.findChildViewById(rootView, id);
      if (rowRate == null) {
        break missingId;
      }
      id = R.id.rowShare;
      LinearLayout rowShare = ViewBindings.findChildViewById(rootView, id);
      if (rowShare == null) {
        break missingId;
      }
      id = R.id.rowTranslateRules;
      LinearLayout rowTranslateRules = ViewBindings.findChildViewById(rootView, id);
      if (rowTranslateRules == null) {
        break missingId;
      }
      id = R.id.rowTranslateSettings;
      LinearLayout rowTranslateSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowTranslateSettings == null) {
        break missingId;
      }
      id = R.id.rowUiSettings;
      LinearLayout rowUiSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowUiSettings == null) {
        break missingId;
      }
      id = R.id.rowUserInfo;
      LinearLayout rowUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (rowUserInfo == null) {
        break missingId;
      }
      id = R.id.rowWebInputTs;
      LinearLayout rowWebInputTs = ViewBindings.findChildViewById(rootView, id);
      if (rowWebInputTs == null) {
        break missingId;
      }
      // The same call serves both switch classes; the local's type alone selects MaterialSwitch or
      // SwitchCompat.
      id = R.id.switchClipboardTranslate;
      MaterialSwitch switchClipboardTranslate = ViewBindings.findChildViewById(rootView, id);
      if (switchClipboardTranslate == null) {
        break missingId;
      }
      id = R.id.switchDefaultBrowser;
      SwitchCompat switchDefaultBrowser = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultBrowser == null) {
        break missingId;
      }
      id = R.id.switchFavSync;
      SwitchCompat switchFavSync = ViewBindings.findChildViewById(rootView, id);
      if (switchFavSync == null) {
        break missingId;
      }
      id = R.id.switchFloatingBubble;
      MaterialSwitch switchFloatingBubble = ViewBindings.findChildViewById(rootView, id);
      if (switchFloatingBubble == null) {
        break missingId;
      }
      id = R.id.switchNotification;
      SwitchCompat switchNotification = ViewBindings.findChildViewById(rootView, id);
      if (switchNotification == null) {
        break missingId;
      }
      id = R.id.switchWebInputTs;
      SwitchCompat switchWebInputTs = ViewBindings.findChildViewById(rootView, id);
      if (switchWebInputTs == null) {
        break missingId;
      }
      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.tvContactEmail;
      TextView tvContactEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvContactEmail == null) {
        break missingId;
      }
      id = R.id.tvExtVersion;
      TextView tvExtVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvExtVersion == null) {
        break missingId;
      }
      id = R.id.tvProLevel;
      TextView tvProLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvProLevel == null) {
        break missingId;
      }
      id = R.id.tvProType;
      TextView tvProType = ViewBindings.findChildViewById(rootView, id);
      if (tvProType == null) {
        break missingId;
      }
      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }
      // Last of the 46 required views: if only tvVersion is absent, the 45 earlier lookups succeed
      // and id still holds R.id.tvVersion when the block is left.
      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The LinearLayout cast happens only here, after every lookup; arguments follow the
      // constructor's parameter order, not the field declaration order.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnGoBack, btnLogin, btnTwitter,
          btnUpgrade, btnXiaohongshu, cardGuide, cardLogout, cardUser, layoutFreeUser,
          layoutNoLogin, layoutProUser, rowClipboardTranslate, rowContact, rowCoupon,
          rowCustomEngine, rowDefaultBrowser, rowEngine, rowFavSync, rowFeedback, rowFloatingBubble,
          rowGlossary, rowNewUserTask, rowNotification, rowOpenSource, rowPrivacy, rowRate, rowShare,
          rowExport,
          rowTranslateRules, rowTranslateSettings, rowUiSettings, rowUserInfo, rowWebInputTs,
          switchClipboardTranslate, switchDefaultBrowser, switchFavSync, switchFloatingBubble,
          switchNotification, switchWebInputTs, toolbar, tvContactEmail, tvExtVersion, tvProLevel,
          tvProType, tvUserName, tvVersion);
    }
    // Turns the failed id into its full resource name, for example
    // "com.jalnorix.app:id/tvVersion" when tvVersion is absent, so the message names the view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so no binding object exists; a caller that catches this gets
    // no partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
