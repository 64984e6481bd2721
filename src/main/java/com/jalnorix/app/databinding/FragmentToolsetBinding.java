/*
 * Gives typed access to the toolset screen's views under a LinearLayout root: three cards for
 * camera, document and global translation, history and swap image views, source and target
 * language labels, an input text view and a badge image. inflate builds the tree and passes it to
 * bind, which looks up the nine views in order. bind returns a binding only when every one is
 * present, and otherwise throws, naming the first missing ID.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class FragmentToolsetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnHistory and btnSwapLang are plain ImageViews, so taps on them work through click listeners
   * and no button styling comes from the type.
   */
  @NonNull
  public final ImageView btnHistory;

  @NonNull
  public final ImageView btnSwapLang;

  @NonNull
  public final MaterialCardView cardCamera;

  @NonNull
  public final MaterialCardView cardDocument;

  @NonNull
  public final MaterialCardView cardGlobalTranslate;

  /**
   * Typed as a plain TextView, not an EditText, so only TextView methods are reachable through
   * this field.
   */
  @NonNull
  public final TextView etInput;

  /**
   * Typed as ImageView, so it shows a drawable and has no text methods, whatever its prefix
   * suggests.
   */
  @NonNull
  public final ImageView tvCameraProBadge;

  @NonNull
  public final TextView tvSourceLang;

  @NonNull
  public final TextView tvTargetLang;

  private FragmentToolsetBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnHistory,
      @NonNull ImageView btnSwapLang, @NonNull MaterialCardView cardCamera,
      @NonNull MaterialCardView cardDocument, @NonNull MaterialCardView cardGlobalTranslate,
      @NonNull TextView etInput, @NonNull ImageView tvCameraProBadge,
      @NonNull TextView tvSourceLang, @NonNull TextView tvTargetLang) {
    this.rootView = rootView;
    this.btnHistory = btnHistory;
    this.btnSwapLang = btnSwapLang;
    this.cardCamera = cardCamera;
    this.cardDocument = cardDocument;
    this.cardGlobalTranslate = cardGlobalTranslate;
    this.etInput = etInput;
    this.tvCameraProBadge = tvCameraProBadge;
    this.tvSourceLang = tvSourceLang;
    this.tvTargetLang = tvTargetLang;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToolsetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolsetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching while still using the parent for layout params; the
    // explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_toolset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToolsetBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in alphabetical order of ID name and stop at the first null, leaving that view's
    // ID in id for the message below.
    missingId: {
      id = R.id.btnHistory;
      ImageView btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnSwapLang;
      ImageView btnSwapLang = ViewBindings.findChildViewById(rootView, id);
      if (btnSwapLang == null) {
        break missingId;
      }

      id = R.id.cardCamera;
      MaterialCardView cardCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardCamera == null) {
        break missingId;
      }

      id = R.id.cardDocument;
      MaterialCardView cardDocument = ViewBindings.findChildViewById(rootView, id);
      if (cardDocument == null) {
        break missingId;
      }

      id = R.id.cardGlobalTranslate;
      MaterialCardView cardGlobalTranslate = ViewBindings.findChildViewById(rootView, id);
      if (cardGlobalTranslate == null) {
        break missingId;
      }

      id = R.id.etInput;
      TextView etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.tvCameraProBadge;
      ImageView tvCameraProBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraProBadge == null) {
        break missingId;
      }

      id = R.id.tvSourceLang;
      TextView tvSourceLang = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceLang == null) {
        break missingId;
      }

      id = R.id.tvTargetLang;
      TextView tvTargetLang = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetLang == null) {
        break missingId;
      }

      // All nine views were found; the cast throws ClassCastException if the layout's root is not
      // a LinearLayout.
      return new FragmentToolsetBinding((LinearLayout) rootView, btnHistory, btnSwapLang,
          cardCamera, cardDocument, cardGlobalTranslate, etInput, tvCameraProBadge, tvSourceLang,
          tvTargetLang);
    }
    // For a missing tvCameraProBadge, getResourceName gives a name in package:id/tvCameraProBadge
    // form, which ends up in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
