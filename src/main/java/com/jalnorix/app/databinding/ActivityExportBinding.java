/*
 * Provides typed references to the export screen's views: inflate builds R.layout.activity_export
 * and bind resolves three buttons, a toolbar and an info text by id. The constructor runs only
 * after every lookup succeeds, so all five fields are non-null. getRoot returns the LinearLayout
 * root for use as content.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

public final class ActivityExportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnExportAnki;

  @NonNull
  public final MaterialButton btnExportHtml;

  @NonNull
  public final MaterialButton btnExportTxt;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvExportInfo;

  private ActivityExportBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnExportAnki, @NonNull MaterialButton btnExportHtml,
      @NonNull MaterialButton btnExportTxt, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvExportInfo) {
    this.rootView = rootView;
    this.btnExportAnki = btnExportAnki;
    this.btnExportHtml = btnExportHtml;
    this.btnExportTxt = btnExportTxt;
    this.toolbar = toolbar;
    this.tvExportInfo = tvExportInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root itself, ready for bind.
    View root = inflater.inflate(R.layout.activity_export, parent, false);
    // Calls addView on parent, so a null parent with a true flag fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow a fixed sequence; id is reassigned before each, so a break leaves it on the
    // first missing view and the rest are never looked up.
    missingId: {
      id = R.id.btnExportAnki;
      MaterialButton btnExportAnki = ViewBindings.findChildViewById(rootView, id);
      if (btnExportAnki == null) {
        break missingId;
      }

      id = R.id.btnExportHtml;
      MaterialButton btnExportHtml = ViewBindings.findChildViewById(rootView, id);
      if (btnExportHtml == null) {
        break missingId;
      }

      id = R.id.btnExportTxt;
      MaterialButton btnExportTxt = ViewBindings.findChildViewById(rootView, id);
      if (btnExportTxt == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvExportInfo;
      TextView tvExportInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvExportInfo == null) {
        break missingId;
      }

      // Requires a LinearLayout root or fails with ClassCastException.
      return new ActivityExportBinding((LinearLayout) rootView, btnExportAnki, btnExportHtml,
          btnExportTxt, toolbar, tvExportInfo);
    }
    // The numeric id is converted to a readable resource name for the message; if only
    // tvExportInfo is missing, that name ends with id/tvExportInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
