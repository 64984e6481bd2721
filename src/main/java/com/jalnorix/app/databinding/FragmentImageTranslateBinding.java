/*
 * Holds typed references to the image-translation screen under a LinearLayout root: four
 * MaterialButtons, a result image, an OCR progress bar, a LinearLayout of result actions, a
 * language spinner and a status text. The inflate methods load R.layout.fragment_image_translate
 * and hand the root to bind. bind checks all nine views by id in the alphabetical order of their
 * names and builds the instance only when none is missing. Callers wire the buttons, spinner and
 * status through the fields, and getRoot is the view to display.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

public final class FragmentImageTranslateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPickImage;

  @NonNull
  public final MaterialButton btnSaveResult;

  @NonNull
  public final MaterialButton btnShareResult;

  @NonNull
  public final MaterialButton btnTakePhoto;

  @NonNull
  public final ImageView ivResult;

  @NonNull
  public final ProgressBar progressOcr;

  /**
   * resultActions is a LinearLayout like the root, but it is a separate child found by its own id.
   */
  @NonNull
  public final LinearLayout resultActions;

  @NonNull
  public final Spinner spinnerOcrLanguage;

  @NonNull
  public final TextView tvOcrStatus;

  /**
   * Private; the nine views arrive from bind already checked, in the same order as the fields.
   */
  private FragmentImageTranslateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPickImage, @NonNull MaterialButton btnSaveResult,
      @NonNull MaterialButton btnShareResult, @NonNull MaterialButton btnTakePhoto,
      @NonNull ImageView ivResult, @NonNull ProgressBar progressOcr,
      @NonNull LinearLayout resultActions, @NonNull Spinner spinnerOcrLanguage,
      @NonNull TextView tvOcrStatus) {
    this.rootView = rootView;
    this.btnPickImage = btnPickImage;
    this.btnSaveResult = btnSaveResult;
    this.btnShareResult = btnShareResult;
    this.btnTakePhoto = btnTakePhoto;
    this.ivResult = ivResult;
    this.progressOcr = progressOcr;
    this.resultActions = resultActions;
    this.spinnerOcrLanguage = spinnerOcrLanguage;
    this.tvOcrStatus = tvOcrStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment; the caller adds getRoot where it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the root is added below, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_image_translate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageTranslateBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnPickImage;
      MaterialButton btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btnSaveResult;
      MaterialButton btnSaveResult = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveResult == null) {
        break missingId;
      }

      id = R.id.btnShareResult;
      MaterialButton btnShareResult = ViewBindings.findChildViewById(rootView, id);
      if (btnShareResult == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      MaterialButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.ivResult;
      ImageView ivResult = ViewBindings.findChildViewById(rootView, id);
      if (ivResult == null) {
        break missingId;
      }

      id = R.id.progressOcr;
      ProgressBar progressOcr = ViewBindings.findChildViewById(rootView, id);
      if (progressOcr == null) {
        break missingId;
      }

      id = R.id.resultActions;
      // Typed lookup: a view with this id that is not a LinearLayout fails with ClassCastException
      // on assignment.
      LinearLayout resultActions = ViewBindings.findChildViewById(rootView, id);
      if (resultActions == null) {
        break missingId;
      }

      id = R.id.spinnerOcrLanguage;
      Spinner spinnerOcrLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOcrLanguage == null) {
        break missingId;
      }

      id = R.id.tvOcrStatus;
      TextView tvOcrStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOcrStatus == null) {
        break missingId;
      }

      // All nine lookups passed; the root cast needs a LinearLayout.
      return new FragmentImageTranslateBinding((LinearLayout) rootView, btnPickImage, btnSaveResult,
          btnShareResult, btnTakePhoto, ivResult, progressOcr, resultActions, spinnerOcrLanguage,
          tvOcrStatus);
    }
    // With btnTakePhoto and tvOcrStatus both missing, the fourth lookup breaks first, so only
    // btnTakePhoto is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
