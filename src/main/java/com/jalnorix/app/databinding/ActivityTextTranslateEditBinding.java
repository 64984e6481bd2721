/*
 * Binds the text entry screen's layout: a LinearLayout root holding three image buttons, a
 * MaterialButton, a card and the EditText. inflate builds the tree and passes its root to bind,
 * which looks up each required view by ID and feeds them to the private constructor. getRoot
 * returns the root for the caller to attach or show. Fields are final and set once, and bind
 * either returns all of them or throws.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class ActivityTextTranslateEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnClear;

  @NonNull
  public final AppCompatImageButton btnGoBack;

  @NonNull
  public final AppCompatImageButton btnPaste;

  @NonNull
  public final MaterialButton btnTranslate;

  @NonNull
  public final MaterialCardView cardInput;

  @NonNull
  public final EditText etInput;

  /**
   * Private so that the only way in is bind, after every view has been found non-null.
   */
  private ActivityTextTranslateEditBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnClear, @NonNull AppCompatImageButton btnGoBack,
      @NonNull AppCompatImageButton btnPaste, @NonNull MaterialButton btnTranslate,
      @NonNull MaterialCardView cardInput, @NonNull EditText etInput) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnGoBack = btnGoBack;
    this.btnPaste = btnPaste;
    this.btnTranslate = btnTranslate;
    this.cardInput = cardInput;
    this.etInput = etInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextTranslateEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching; the caller must place
    // getRoot into a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextTranslateEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns this layout's root. Attaching is done by hand
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_text_translate_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextTranslateEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // Six lookups run in field order (btnClear, btnGoBack, btnPaste, btnTranslate, cardInput,
    // etInput), and the first null decides the error.
    missingId: {
      id = R.id.btnClear;
      AppCompatImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnGoBack;
      AppCompatImageButton btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }

      id = R.id.btnPaste;
      AppCompatImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btnTranslate;
      MaterialButton btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      id = R.id.cardInput;
      MaterialCardView cardInput = ViewBindings.findChildViewById(rootView, id);
      if (cardInput == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other type throws
      // ClassCastException here.
      return new ActivityTextTranslateEditBinding((LinearLayout) rootView, btnClear, btnGoBack,
          btnPaste, btnTranslate, cardInput, etInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
