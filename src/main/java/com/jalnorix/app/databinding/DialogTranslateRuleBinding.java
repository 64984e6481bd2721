/*
 * Holds typed references to the four text inputs of the translate-rule dialog, whose layout root
 * is a ScrollView. Inflating R.layout.dialog_translate_rule and binding an existing root both end
 * in bind. bind checks each input by id in a fixed order and only then builds the instance.
 * Callers read and write the inputs through the public fields and place getRoot in the dialog.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.jalnorix.app.R;

public final class DialogTranslateRuleBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText etExcludeSelectors;

  @NonNull
  public final TextInputEditText etMatches;

  @NonNull
  public final TextInputEditText etRuleName;

  @NonNull
  public final TextInputEditText etSelectors;

  private DialogTranslateRuleBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText etExcludeSelectors, @NonNull TextInputEditText etMatches,
      @NonNull TextInputEditText etRuleName, @NonNull TextInputEditText etSelectors) {
    this.rootView = rootView;
    this.etExcludeSelectors = etExcludeSelectors;
    this.etMatches = etMatches;
    this.etRuleName = etRuleName;
    this.etSelectors = etSelectors;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTranslateRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without container layout params and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTranslateRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added by hand below, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.dialog_translate_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTranslateRuleBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.etExcludeSelectors;
      TextInputEditText etExcludeSelectors = ViewBindings.findChildViewById(rootView, id);
      if (etExcludeSelectors == null) {
        break missingId;
      }

      id = R.id.etMatches;
      TextInputEditText etMatches = ViewBindings.findChildViewById(rootView, id);
      if (etMatches == null) {
        break missingId;
      }

      id = R.id.etRuleName;
      TextInputEditText etRuleName = ViewBindings.findChildViewById(rootView, id);
      if (etRuleName == null) {
        break missingId;
      }

      id = R.id.etSelectors;
      TextInputEditText etSelectors = ViewBindings.findChildViewById(rootView, id);
      if (etSelectors == null) {
        break missingId;
      }

      // Reached only after all four lookups succeeded; the cast fails with ClassCastException if
      // the root is not a ScrollView.
      return new DialogTranslateRuleBinding((ScrollView) rootView, etExcludeSelectors, etMatches,
          etRuleName, etSelectors);
    }
    // If etMatches is the only missing input, id still holds R.id.etMatches when the break lands
    // here, so the message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
