/*
 * Holds direct references to the views of the activity_pdf_translate layout, so an activity can
 * reach them without repeated lookups. Both inflate overloads inflate that layout and pass its
 * root to bind. bind finds each of the nine required views by resource ID and hands them, with the
 * root, to the private constructor. If any view is missing, construction stops with a
 * NullPointerException naming its ID, so a returned instance has every field set.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.jalnorix.app.R;

public final class ActivityPdfTranslateBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts whatever view it receives to LinearLayout, so a layout
   * with a different root type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNextPage;

  @NonNull
  public final Button btnPreviousPage;

  @NonNull
  public final Button btnSharePdf;

  @NonNull
  public final ImageView ivPdfPage;

  @NonNull
  public final LinearLayout pdfActions;

  @NonNull
  public final ProgressBar progressPdf;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvPageNumber;

  @NonNull
  public final TextView tvPdfStatus;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private ActivityPdfTranslateBinding(@NonNull LinearLayout rootView, @NonNull Button btnNextPage,
      @NonNull Button btnPreviousPage, @NonNull Button btnSharePdf, @NonNull ImageView ivPdfPage,
      @NonNull LinearLayout pdfActions, @NonNull ProgressBar progressPdf,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvPageNumber,
      @NonNull TextView tvPdfStatus) {
    this.rootView = rootView;
    this.btnNextPage = btnNextPage;
    this.btnPreviousPage = btnPreviousPage;
    this.btnSharePdf = btnSharePdf;
    this.ivPdfPage = ivPdfPage;
    this.pdfActions = pdfActions;
    this.progressPdf = progressPdf;
    this.toolbar = toolbar;
    this.tvPageNumber = tvPageNumber;
    this.tvPdfStatus = tvPdfStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout parameters from a container until some caller adds
    // it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root;
    // attaching happens separately below. When attachToParent is true, parent must be non-null or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_pdf_translate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfTranslateBinding bind(@NonNull View rootView) {
    // Looks up every required view in order; the first one missing is reported by its ID.
    int id;
    // A break out of this block skips the constructor call and lands on the error path, with id
    // still holding the ID whose lookup failed.
    missingId: {
      // IDs are tried in alphabetical order. If both ivPdfPage and tvPdfStatus were absent, the
      // exception would name ivPdfPage because it is tried first.
      id = R.id.btnNextPage;
      // The result is cast to the declared type on assignment, so a view with this ID but of
      // another class throws a ClassCastException instead of returning null.
      Button btnNextPage = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPage == null) {
        break missingId;
      }

      id = R.id.btnPreviousPage;
      Button btnPreviousPage = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviousPage == null) {
        break missingId;
      }

      id = R.id.btnSharePdf;
      Button btnSharePdf = ViewBindings.findChildViewById(rootView, id);
      if (btnSharePdf == null) {
        break missingId;
      }

      id = R.id.ivPdfPage;
      ImageView ivPdfPage = ViewBindings.findChildViewById(rootView, id);
      if (ivPdfPage == null) {
        break missingId;
      }

      id = R.id.pdfActions;
      LinearLayout pdfActions = ViewBindings.findChildViewById(rootView, id);
      if (pdfActions == null) {
        break missingId;
      }

      id = R.id.progressPdf;
      ProgressBar progressPdf = ViewBindings.findChildViewById(rootView, id);
      if (progressPdf == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvPageNumber;
      TextView tvPageNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvPageNumber == null) {
        break missingId;
      }

      id = R.id.tvPdfStatus;
      TextView tvPdfStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPdfStatus == null) {
        break missingId;
      }

      return new ActivityPdfTranslateBinding((LinearLayout) rootView, btnNextPage, btnPreviousPage,
          btnSharePdf, ivPdfPage, pdfActions, progressPdf, toolbar, tvPageNumber, tvPdfStatus);
    }
    // getResourceName gives the full package:type/entry name, which is easier to trace than the
    // bare integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
