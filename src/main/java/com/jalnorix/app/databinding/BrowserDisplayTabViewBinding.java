/*
 * Binds the icon and title views of R.layout.browser_display_tab_view, whose root is a
 * LinearLayout. Both inflate overloads inflate that layout and hand the root to bind. bind finds
 * tabIcon and then tabTitle, and builds the binding only when both exist.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class BrowserDisplayTabViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final AppCompatImageView tabIcon;

  public final AppCompatTextView tabTitle;

  private BrowserDisplayTabViewBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView tabIcon, @NonNull AppCompatTextView tabTitle) {
    this.rootView = rootView;
    this.tabIcon = tabIcon;
    this.tabTitle = tabTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserDisplayTabViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root is inflated with no container layout
    // parameters and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowserDisplayTabViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.browser_display_tab_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowserDisplayTabViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tabIcon;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when no view has this ID.
      AppCompatImageView tabIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabIcon == null) {
        break missingId;
      }

      id = R.id.tabTitle;
      AppCompatTextView tabTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabTitle == null) {
        break missingId;
      }

      // Reached only after both lookups succeed. Any added view field needs its own lookup and
      // null check before this return, or the constructor would receive null.
      return new BrowserDisplayTabViewBinding((LinearLayout) rootView, tabIcon, tabTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
