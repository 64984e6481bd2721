/*
 * Binds the views of the expanded translation dialog layout: close and copy buttons, a model icon
 * and name, and the translation text, all under a FrameLayout root. Inflating through either
 * overload leads to bind, which checks each ID in turn. bind stops at the first one not found and
 * reports it, so no binding is built from a partial layout.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class DialogExpandedTranslationBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageButton btnClose;

  public final ImageButton btnCopy;

  public final ImageView modelIcon;

  public final TextView modelName;

  public final TextView translationText;

  private DialogExpandedTranslationBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ImageButton btnCopy, @NonNull ImageView modelIcon,
      @NonNull TextView modelName, @NonNull TextView translationText) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCopy = btnCopy;
    this.modelIcon = modelIcon;
    this.modelName = modelName;
    this.translationText = translationText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExpandedTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExpandedTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_expanded_translation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the root whether it was attached or left detached. Either way the lookups run
    // on the same view tree.
    return bind(root);
  }

  @NonNull
  public static DialogExpandedTranslationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // btnClose is checked first, so a layout missing several of these IDs reports btnClose ahead
      // of the others.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.modelIcon;
      ImageView modelIcon = ViewBindings.findChildViewById(rootView, id);
      if (modelIcon == null) {
        break missingId;
      }

      id = R.id.modelName;
      TextView modelName = ViewBindings.findChildViewById(rootView, id);
      if (modelName == null) {
        break missingId;
      }

      id = R.id.translationText;
      TextView translationText = ViewBindings.findChildViewById(rootView, id);
      if (translationText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a FrameLayout.
      return new DialogExpandedTranslationBinding((FrameLayout) rootView, btnClose, btnCopy,
          modelIcon, modelName, translationText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException is thrown, so callers need no try block. An incomplete
    // layout fails here at bind time, not when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
