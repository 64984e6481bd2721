/*
 * Gives code direct access to five views of the sheet_browser_display_settings layout. Callers
 * reach it through either inflate overload, or through bind on a view that is already inflated.
 * Both paths end in bind, which resolves every child before the private constructor runs. The
 * resulting object holds no state beyond these view references, which are fixed once built.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.jalnorix.app.R;

/**
 * Holds the browser display settings sheet: a close button, two TabLayouts, the auto-translate
 * switch and the translation style row, under a LinearLayout root.
 */
public final class SheetBrowserDisplaySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView btnClose;

  /**
   * modeTabs and themeTabs share the TabLayout type, so they are told apart only by their IDs and
   * not by type.
   */
  @NonNull
  public final TabLayout modeTabs;

  @NonNull
  public final TextView rowTranslateStyle;

  @NonNull
  public final SwitchCompat switchAutoTranslate;

  @NonNull
  public final TabLayout themeTabs;

  /**
   * Private, so that only bind can create an instance, after all five non-null checks.
   */
  private SheetBrowserDisplaySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView btnClose, @NonNull TabLayout modeTabs,
      @NonNull TextView rowTranslateStyle, @NonNull SwitchCompat switchAutoTranslate,
      @NonNull TabLayout themeTabs) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.modeTabs = modeTabs;
    this.rowTranslateStyle = rowTranslateStyle;
    this.switchAutoTranslate = switchAutoTranslate;
    this.themeTabs = themeTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the sheet root is returned detached, with no layout
   * params taken from a container.
   */
  @NonNull
  public static SheetBrowserDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBrowserDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false makes the inflater return the LinearLayout root
    // instead of the parent, which bind needs.
    View root = inflater.inflate(R.layout.sheet_browser_display_settings, parent, false);
    // The root is added only when asked, and parent must then be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBrowserDisplaySettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Lookups run btnClose, modeTabs, rowTranslateStyle, switchAutoTranslate, then themeTabs. After break, id names
    // the first of these that is missing.
    missingId: {
      id = R.id.btnClose;
      AppCompatImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.modeTabs;
      TabLayout modeTabs = ViewBindings.findChildViewById(rootView, id);
      if (modeTabs == null) {
        break missingId;
      }

      id = R.id.rowTranslateStyle;
      TextView rowTranslateStyle = ViewBindings.findChildViewById(rootView, id);
      if (rowTranslateStyle == null) {
        break missingId;
      }

      id = R.id.switchAutoTranslate;
      SwitchCompat switchAutoTranslate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoTranslate == null) {
        break missingId;
      }

      id = R.id.themeTabs;
      TabLayout themeTabs = ViewBindings.findChildViewById(rootView, id);
      if (themeTabs == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all five
      // lookups succeeded.
      return new SheetBrowserDisplaySettingsBinding((LinearLayout) rootView, btnClose, modeTabs,
          rowTranslateStyle, switchAutoTranslate, themeTabs);
    }
    // getResourceName turns the numeric ID into a name of the form package:id/entry, so a missing
    // switchAutoTranslate is reported by name rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown before any instance exists, so a failed bind never yields a partly
    // filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
