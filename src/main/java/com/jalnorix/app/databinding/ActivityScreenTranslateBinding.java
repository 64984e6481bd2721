/*
 * Wraps the activity_screen_translate layout, whose root is a FrameLayout, in thirteen typed view
 * references. These cover a back button, two clickable LinearLayouts, five MaterialCardViews, a
 * panel, an image and three text views. Either inflate overload produces the view tree and passes
 * its root to bind. bind resolves each child by ID in a fixed order and constructs the binding
 * only when every lookup succeeds. A failed lookup throws a NullPointerException naming the first
 * missing ID, so no partly filled binding is ever returned.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class ActivityScreenTranslateBinding implements ViewBinding {
  /**
   * Returned by getRoot, typed as FrameLayout because bind casts the view it receives to that
   * class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as a LinearLayout, not a Button, so it exposes only LinearLayout and View methods. The
   * same holds for btnStart below.
   */
  @NonNull
  public final LinearLayout btnFloatingSettings;

  @NonNull
  public final LinearLayout btnStart;

  @NonNull
  public final MaterialCardView cardHelp;

  @NonNull
  public final MaterialCardView cardInputTranslate;

  @NonNull
  public final MaterialCardView cardSelectService;

  @NonNull
  public final MaterialCardView cardSwipeTranslate;

  @NonNull
  public final MaterialCardView floatingSettingsCard;

  @NonNull
  public final LinearLayout setupPanel;

  /**
   * Declared as ImageView, so lookup succeeds only if the layout element with this ID is an
   * ImageView or a subclass of it.
   */
  @NonNull
  public final ImageView tvServiceState;

  @NonNull
  public final TextView tvSourceLang;

  @NonNull
  public final TextView tvStartTitle;

  @NonNull
  public final TextView tvTargetLang;

  /**
   * All fourteen references come from bind; the constructor performs no checks of its own and
   * relies on bind having rejected nulls.
   */
  private ActivityScreenTranslateBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout btnFloatingSettings, @NonNull LinearLayout btnStart,
      @NonNull MaterialCardView cardHelp, @NonNull MaterialCardView cardInputTranslate,
      @NonNull MaterialCardView cardSelectService, @NonNull MaterialCardView cardSwipeTranslate,
      @NonNull MaterialCardView floatingSettingsCard, @NonNull LinearLayout setupPanel,
      @NonNull ImageView tvServiceState, @NonNull TextView tvSourceLang,
      @NonNull TextView tvStartTitle, @NonNull TextView tvTargetLang) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFloatingSettings = btnFloatingSettings;
    this.btnStart = btnStart;
    this.cardHelp = cardHelp;
    this.cardInputTranslate = cardInputTranslate;
    this.cardSelectService = cardSelectService;
    this.cardSwipeTranslate = cardSwipeTranslate;
    this.floatingSettingsCard = floatingSettingsCard;
    this.setupPanel = setupPanel;
    this.tvServiceState = tvServiceState;
    this.tvSourceLang = tvSourceLang;
    this.tvStartTitle = tvStartTitle;
    this.tvTargetLang = tvTargetLang;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is still passed so that layout parameters defined for the root can be resolved
    // against it; attachment is handled only by the branch below.
    View root = inflater.inflate(R.layout.activity_screen_translate, parent, false);
    // When attachToParent is true, a null parent would throw on addView after inflation has
    // already happened.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenTranslateBinding bind(@NonNull View rootView) {
    // Looks up every required view in order; the first one missing is reported by its ID.
    int id;
    // Any break from this labelled block skips the constructor call, and id retains the ID of the
    // failed lookup for the message after the block.
    missingId: {
      // IDs are resolved alphabetically. If cardHelp and setupPanel were both absent, cardHelp
      // would be reported since it is tried earlier.
      id = R.id.btnBack;
      // The returned view is cast to ImageButton on assignment. An element with this ID but of
      // another class causes a ClassCastException rather than the missing-view error.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFloatingSettings;
      LinearLayout btnFloatingSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatingSettings == null) {
        break missingId;
      }

      id = R.id.btnStart;
      LinearLayout btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.cardHelp;
      MaterialCardView cardHelp = ViewBindings.findChildViewById(rootView, id);
      if (cardHelp == null) {
        break missingId;
      }

      id = R.id.cardInputTranslate;
      MaterialCardView cardInputTranslate = ViewBindings.findChildViewById(rootView, id);
      if (cardInputTranslate == null) {
        break missingId;
      }

      id = R.id.cardSelectService;
      MaterialCardView cardSelectService = ViewBindings.findChildViewById(rootView, id);
      if (cardSelectService == null) {
        break missingId;
      }

      id = R.id.cardSwipeTranslate;
      MaterialCardView cardSwipeTranslate = ViewBindings.findChildViewById(rootView, id);
      if (cardSwipeTranslate == null) {
        break missingId;
      }

      id = R.id.floatingSettingsCard;
      MaterialCardView floatingSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (floatingSettingsCard == null) {
        break missingId;
      }

      id = R.id.setupPanel;
      LinearLayout setupPanel = ViewBindings.findChildViewById(rootView, id);
      if (setupPanel == null) {
        break missingId;
      }

      id = R.id.tvServiceState;
      // Resolved as an ImageView; a TextView with this ID would fail the cast instead of reaching
      // the missing-view path.
      ImageView tvServiceState = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceState == null) {
        break missingId;
      }

      id = R.id.tvSourceLang;
      TextView tvSourceLang = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceLang == null) {
        break missingId;
      }

      id = R.id.tvStartTitle;
      TextView tvStartTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStartTitle == null) {
        break missingId;
      }

      id = R.id.tvTargetLang;
      TextView tvTargetLang = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetLang == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only after all thirteen lookups succeed, so a root of the
      // wrong type is detected last.
      return new ActivityScreenTranslateBinding((FrameLayout) rootView, btnBack,
          btnFloatingSettings, btnStart, cardHelp, cardInputTranslate, cardSelectService,
          cardSwipeTranslate, floatingSettingsCard, setupPanel, tvServiceState, tvSourceLang,
          tvStartTitle, tvTargetLang);
    }
    // Converts the numeric ID into its full resource name so the exception points to the exact
    // layout element that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
