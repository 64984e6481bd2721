/*
 * Binds the source and target text inputs of the glossary entry dialog layout, whose root is a
 * LinearLayout. Both inflate overloads inflate the layout and pass its root to bind. bind finds
 * etSource and then etTarget and returns a binding holding both, or throws when either is absent.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.jalnorix.app.R;

public final class DialogGlossaryEntryBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextInputEditText etSource;

  public final TextInputEditText etTarget;

  private DialogGlossaryEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etSource, @NonNull TextInputEditText etTarget) {
    this.rootView = rootView;
    this.etSource = etSource;
    this.etTarget = etTarget;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlossaryEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlossaryEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If parent is a ViewGroup and attachToParent is true, root is added as parent's last child.
    // The binding still wraps root, not parent.
    View root = inflater.inflate(R.layout.dialog_glossary_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlossaryEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If etSource exists but etTarget does not, id is R.id.etTarget at the break, and the
      // message names that ID.
      id = R.id.etSource;
      TextInputEditText etSource = ViewBindings.findChildViewById(rootView, id);
      if (etSource == null) {
        break missingId;
      }

      id = R.id.etTarget;
      TextInputEditText etTarget = ViewBindings.findChildViewById(rootView, id);
      if (etTarget == null) {
        break missingId;
      }

      return new DialogGlossaryEntryBinding((LinearLayout) rootView, etSource, etTarget);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
