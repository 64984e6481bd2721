/*
 * Wraps the sheet_translate_panel layout: two Buttons, a ProgressBar, three Spinners and a status
 * TextView under a LinearLayout root. Both inflate overloads inflate the layout and route the root
 * through bind. bind resolves the seven children in declaration order and stops at the first
 * absent one. A returned instance therefore has every field non-null, and its views are the same
 * objects that sit inside getRoot().
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class SheetTranslatePanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRestorePage;

  @NonNull
  public final Button btnStartTranslate;

  @NonNull
  public final ProgressBar progressTranslatePanel;

  /**
   * The three Spinners have the same type, so swapping their IDs in the layout would still bind
   * without error. It would only change which field points at which spinner.
   */
  @NonNull
  public final Spinner spinnerPanelEngine;

  @NonNull
  public final Spinner spinnerPanelLang;

  @NonNull
  public final Spinner spinnerPanelTheme;

  @NonNull
  public final TextView tvTranslateStatus;

  private SheetTranslatePanelBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnRestorePage, @NonNull Button btnStartTranslate,
      @NonNull ProgressBar progressTranslatePanel, @NonNull Spinner spinnerPanelEngine,
      @NonNull Spinner spinnerPanelLang, @NonNull Spinner spinnerPanelTheme,
      @NonNull TextView tvTranslateStatus) {
    this.rootView = rootView;
    this.btnRestorePage = btnRestorePage;
    this.btnStartTranslate = btnStartTranslate;
    this.progressTranslatePanel = progressTranslatePanel;
    this.spinnerPanelEngine = spinnerPanelEngine;
    this.spinnerPanelLang = spinnerPanelLang;
    this.spinnerPanelTheme = spinnerPanelTheme;
    this.tvTranslateStatus = tvTranslateStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetTranslatePanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached panel with no container layout params, as if parent were null and
    // attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetTranslatePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here keeps the return value as the panel root. Had true been passed, inflate would
    // return parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.sheet_translate_panel, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetTranslatePanelBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      // Lookup order matters for error reporting: if both spinnerPanelLang and tvTranslateStatus
      // are absent, the message names spinnerPanelLang, because it is checked earlier.
      id = R.id.btnRestorePage;
      Button btnRestorePage = ViewBindings.findChildViewById(rootView, id);
      if (btnRestorePage == null) {
        break missingId;
      }

      id = R.id.btnStartTranslate;
      Button btnStartTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTranslate == null) {
        break missingId;
      }

      id = R.id.progressTranslatePanel;
      ProgressBar progressTranslatePanel = ViewBindings.findChildViewById(rootView, id);
      if (progressTranslatePanel == null) {
        break missingId;
      }

      id = R.id.spinnerPanelEngine;
      Spinner spinnerPanelEngine = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPanelEngine == null) {
        break missingId;
      }

      id = R.id.spinnerPanelLang;
      Spinner spinnerPanelLang = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPanelLang == null) {
        break missingId;
      }

      id = R.id.spinnerPanelTheme;
      Spinner spinnerPanelTheme = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPanelTheme == null) {
        break missingId;
      }

      id = R.id.tvTranslateStatus;
      TextView tvTranslateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslateStatus == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout's top view has another
      // type, even after all seven lookups passed.
      return new SheetTranslatePanelBinding((LinearLayout) rootView, btnRestorePage,
          btnStartTranslate, progressTranslatePanel, spinnerPanelEngine, spinnerPanelLang,
          spinnerPanelTheme, tvTranslateStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
