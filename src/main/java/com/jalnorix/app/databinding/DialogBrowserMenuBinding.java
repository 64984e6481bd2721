/*
 * Gives typed access to the views of the browser menu dialog layout through one public field per
 * bound view. Both inflate overloads reach bind, which resolves all eight IDs in a fixed order. It
 * either returns a fully populated binding or throws, naming the first ID it could not find. Every
 * lookup must succeed, so the layout must keep all eight IDs on views whose types match the
 * declared fields. The fields are final, so callers attach listeners or change content through the
 * views they reference.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

/**
 * Binds R.layout.dialog_browser_menu. The six menu entries are FrameLayouts, and the favourite
 * entry's icon and text are bound as separate views so they can be changed on their own.
 */
public final class DialogBrowserMenuBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageView favoriteIcon;

  public final TextView favoriteText;

  public final FrameLayout menuAddToHome;

  public final FrameLayout menuDisplaySettings;

  public final FrameLayout menuFavorite;

  public final FrameLayout menuShare;

  public final FrameLayout menuTabs;

  public final FrameLayout menuWebFeedback;

  private DialogBrowserMenuBinding(@NonNull FrameLayout rootView, @NonNull ImageView favoriteIcon,
      @NonNull TextView favoriteText, @NonNull FrameLayout menuAddToHome,
      @NonNull FrameLayout menuDisplaySettings, @NonNull FrameLayout menuFavorite,
      @NonNull FrameLayout menuShare, @NonNull FrameLayout menuTabs,
      @NonNull FrameLayout menuWebFeedback) {
    this.rootView = rootView;
    this.favoriteIcon = favoriteIcon;
    this.favoriteText = favoriteText;
    this.menuAddToHome = menuAddToHome;
    this.menuDisplaySettings = menuDisplaySettings;
    this.menuFavorite = menuFavorite;
    this.menuShare = menuShare;
    this.menuTabs = menuTabs;
    this.menuWebFeedback = menuWebFeedback;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBrowserMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrowserMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout resource is inflated with the inflater's context, so the theme of that context
    // applies to the menu views.
    View root = inflater.inflate(R.layout.dialog_browser_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBrowserMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // favoriteIcon and favoriteText are looked up from the root like the rest. Their IDs must
      // therefore be unique within the whole layout, because the first match found is the one
      // used.
      id = R.id.favoriteIcon;
      ImageView favoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (favoriteIcon == null) {
        break missingId;
      }

      id = R.id.favoriteText;
      TextView favoriteText = ViewBindings.findChildViewById(rootView, id);
      if (favoriteText == null) {
        break missingId;
      }

      id = R.id.menuAddToHome;
      FrameLayout menuAddToHome = ViewBindings.findChildViewById(rootView, id);
      if (menuAddToHome == null) {
        break missingId;
      }

      id = R.id.menuDisplaySettings;
      FrameLayout menuDisplaySettings = ViewBindings.findChildViewById(rootView, id);
      if (menuDisplaySettings == null) {
        break missingId;
      }

      id = R.id.menuFavorite;
      // menuFavorite is looked up after the views inside its entry. The order only decides which
      // ID is reported when several are missing.
      FrameLayout menuFavorite = ViewBindings.findChildViewById(rootView, id);
      if (menuFavorite == null) {
        break missingId;
      }

      id = R.id.menuShare;
      FrameLayout menuShare = ViewBindings.findChildViewById(rootView, id);
      if (menuShare == null) {
        break missingId;
      }

      id = R.id.menuTabs;
      FrameLayout menuTabs = ViewBindings.findChildViewById(rootView, id);
      if (menuTabs == null) {
        break missingId;
      }

      id = R.id.menuWebFeedback;
      FrameLayout menuWebFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuWebFeedback == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the view given to bind is not a FrameLayout, for
      // example the root of a different layout.
      return new DialogBrowserMenuBinding((FrameLayout) rootView, favoriteIcon, favoriteText,
          menuAddToHome, menuDisplaySettings, menuFavorite, menuShare, menuTabs, menuWebFeedback);
    }
    // getResourceName turns the stored int into its package:type/name form, so the exception
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
