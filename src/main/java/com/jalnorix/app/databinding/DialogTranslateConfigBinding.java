/*
 * Holds typed references to the views of the translate-config dialog: a mode radio group with two
 * buttons and two spinners. Both inflate methods load R.layout.dialog_translate_config and end in
 * bind. bind looks up each view by id once and stores it in a final field. bind can also be called
 * on a root that was inflated elsewhere. Callers read the fields directly and use getRoot as the
 * dialog content.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class DialogTranslateConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioBilingual;

  @NonNull
  public final RadioGroup radioMode;

  @NonNull
  public final RadioButton radioTargetOnly;

  @NonNull
  public final Spinner spinnerEngine;

  @NonNull
  public final Spinner spinnerLang;

  /**
   * Private, so each instance comes out of bind only after every view was found, which is why the
   * fields can be treated as non-null.
   */
  private DialogTranslateConfigBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioBilingual, @NonNull RadioGroup radioMode,
      @NonNull RadioButton radioTargetOnly, @NonNull Spinner spinnerEngine,
      @NonNull Spinner spinnerLang) {
    this.rootView = rootView;
    this.radioBilingual = radioBilingual;
    this.radioMode = radioMode;
    this.radioTargetOnly = radioTargetOnly;
    this.spinnerEngine = spinnerEngine;
    this.spinnerLang = spinnerLang;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTranslateConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTranslateConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and attaching happens below, so attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_translate_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTranslateConfigBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.radioBilingual;
      RadioButton radioBilingual = ViewBindings.findChildViewById(rootView, id);
      if (radioBilingual == null) {
        break missingId;
      }

      id = R.id.radioMode;
      RadioGroup radioMode = ViewBindings.findChildViewById(rootView, id);
      if (radioMode == null) {
        break missingId;
      }

      id = R.id.radioTargetOnly;
      RadioButton radioTargetOnly = ViewBindings.findChildViewById(rootView, id);
      if (radioTargetOnly == null) {
        break missingId;
      }

      id = R.id.spinnerEngine;
      Spinner spinnerEngine = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEngine == null) {
        break missingId;
      }

      id = R.id.spinnerLang;
      Spinner spinnerLang = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLang == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new DialogTranslateConfigBinding((LinearLayout) rootView, radioBilingual, radioMode,
          radioTargetOnly, spinnerEngine, spinnerLang);
    }
    // Turns the id into its resource name for the message; if radioMode and spinnerLang are both
    // absent, radioMode is reported because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
