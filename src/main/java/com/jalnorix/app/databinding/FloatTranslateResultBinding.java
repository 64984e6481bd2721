/*
 * Holds typed references to the floating translate-result panel: close and copy buttons, a
 * progress bar, and three text views for engine, source and result. The inflate methods load
 * R.layout.float_translate_result and hand the root to bind. bind checks the six views by id in a
 * fixed order and builds the instance only when all are present. Callers update the texts and
 * progress through the fields and add getRoot to the container that shows the panel.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class FloatTranslateResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnCloseFloat;

  @NonNull
  public final ImageButton btnCopyResult;

  @NonNull
  public final ProgressBar progressTranslate;

  @NonNull
  public final TextView tvEngine;

  @NonNull
  public final TextView tvResultText;

  @NonNull
  public final TextView tvSourceText;

  /**
   * Private, and bind is the only caller, so every field holds a view that was found under the
   * root.
   */
  private FloatTranslateResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnCloseFloat, @NonNull ImageButton btnCopyResult,
      @NonNull ProgressBar progressTranslate, @NonNull TextView tvEngine,
      @NonNull TextView tvResultText, @NonNull TextView tvSourceText) {
    this.rootView = rootView;
    this.btnCloseFloat = btnCloseFloat;
    this.btnCopyResult = btnCopyResult;
    this.progressTranslate = progressTranslate;
    this.tvEngine = tvEngine;
    this.tvResultText = tvResultText;
    this.tvSourceText = tvSourceText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatTranslateResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, for the case where the caller adds the root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatTranslateResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true, then adds the root to parent below; a
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.float_translate_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatTranslateResultBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCloseFloat;
      ImageButton btnCloseFloat = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseFloat == null) {
        break missingId;
      }

      id = R.id.btnCopyResult;
      ImageButton btnCopyResult = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyResult == null) {
        break missingId;
      }

      id = R.id.progressTranslate;
      ProgressBar progressTranslate = ViewBindings.findChildViewById(rootView, id);
      if (progressTranslate == null) {
        break missingId;
      }

      id = R.id.tvEngine;
      TextView tvEngine = ViewBindings.findChildViewById(rootView, id);
      if (tvEngine == null) {
        break missingId;
      }

      id = R.id.tvResultText;
      TextView tvResultText = ViewBindings.findChildViewById(rootView, id);
      if (tvResultText == null) {
        break missingId;
      }

      id = R.id.tvSourceText;
      TextView tvSourceText = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceText == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; other root types throw ClassCastException.
      return new FloatTranslateResultBinding((LinearLayout) rootView, btnCloseFloat, btnCopyResult,
          progressTranslate, tvEngine, tvResultText, tvSourceText);
    }
    // Example: if only tvEngine is missing, the first three lookups pass, id is set to
    // R.id.tvEngine, the break lands here and the message gives that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
