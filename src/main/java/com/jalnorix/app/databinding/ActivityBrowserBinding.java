/*
 * Binds the browser screen's layout to typed view references: inflate builds the view tree from
 * R.layout.activity_browser and passes its root to bind, which looks up nine child views by id and
 * stores them in final fields. Both entry points either return a fully populated instance or
 * throw, so callers can use every field without null checks. The layout's root must be a
 * LinearLayout, and getRoot hands back that same root.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

import org.mozilla.geckoview.GeckoView;

public final class ActivityBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView addressText;

  @NonNull
  public final AppCompatImageButton btnClose;

  @NonNull
  public final AppCompatImageButton btnMenu;

  @NonNull
  public final AppCompatImageButton btnReload;

  @NonNull
  public final AppCompatImageButton btnSettings;

  /**
   * Unlike the other btn fields this is an image view, not an image button; bind assigns the
   * lookup result to this type, so the layout must declare a compatible class or a
   * ClassCastException follows.
   */
  @NonNull
  public final AppCompatImageView btnTranslate;

  @NonNull
  public final LinearLayout footerBar;

  /**
   * Mozilla's GeckoView widget, the view that shows the web content.
   */
  @NonNull
  public final GeckoView geckoView;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView addressText, @NonNull AppCompatImageButton btnClose,
      @NonNull AppCompatImageButton btnMenu, @NonNull AppCompatImageButton btnReload,
      @NonNull AppCompatImageButton btnSettings, @NonNull AppCompatImageView btnTranslate,
      @NonNull LinearLayout footerBar, @NonNull GeckoView geckoView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.addressText = addressText;
    this.btnClose = btnClose;
    this.btnMenu = btnMenu;
    this.btnReload = btnReload;
    this.btnSettings = btnSettings;
    this.btnTranslate = btnTranslate;
    this.footerBar = footerBar;
    this.geckoView = geckoView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which bind
    // needs in order to cast it; the parent still supplies layout parameters, and attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup, so a break leaves id naming the view that was not
    // found; since lookups run in this fixed order, only the first absent view in the sequence is
    // reported.
    missingId: {
      id = R.id.addressText;
      AppCompatTextView addressText = ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.btnClose;
      AppCompatImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      AppCompatImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnReload;
      AppCompatImageButton btnReload = ViewBindings.findChildViewById(rootView, id);
      if (btnReload == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnTranslate;
      AppCompatImageView btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      id = R.id.footerBar;
      LinearLayout footerBar = ViewBindings.findChildViewById(rootView, id);
      if (footerBar == null) {
        break missingId;
      }

      id = R.id.geckoView;
      GeckoView geckoView = ViewBindings.findChildViewById(rootView, id);
      if (geckoView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityBrowserBinding((LinearLayout) rootView, addressText, btnClose, btnMenu,
          btnReload, btnSettings, btnTranslate, footerBar, geckoView, progressBar);
    }
    // Example: if addressText and btnClose are found but btnMenu is not, id still holds
    // R.id.btnMenu here and the message ends with id/btnMenu.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
