/*
 * Binds the four text inputs of the custom engine dialog layout (name, base URL, model and API
 * key) under a LinearLayout root. The inflate overloads and bind share one path: inflate the
 * layout, look up each input by ID in order, and build the binding only when all four exist,
 * otherwise throw. Callers read and write the inputs through the public fields once the binding
 * exists.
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

public final class DialogCustomEngineBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextInputEditText etApiKey;

  public final TextInputEditText etBaseUrl;

  public final TextInputEditText etModel;

  public final TextInputEditText etName;

  private DialogCustomEngineBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etApiKey, @NonNull TextInputEditText etBaseUrl,
      @NonNull TextInputEditText etModel, @NonNull TextInputEditText etName) {
    this.rootView = rootView;
    this.etApiKey = etApiKey;
    this.etBaseUrl = etBaseUrl;
    this.etModel = etModel;
    this.etName = etName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomEngineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomEngineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument stops the inflater from attaching root itself. Attaching then happens
    // only through the addView call below, and only when the caller asks for it.
    View root = inflater.inflate(R.layout.dialog_custom_engine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomEngineBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so it is still in scope after a break, when the message
    // is built from it.
    int id;
    missingId: {
      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etBaseUrl;
      TextInputEditText etBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (etBaseUrl == null) {
        break missingId;
      }

      id = R.id.etModel;
      TextInputEditText etModel = ViewBindings.findChildViewById(rootView, id);
      if (etModel == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      // Fields are passed in constructor parameter order, which here is alphabetical rather than
      // the order of the form.
      return new DialogCustomEngineBinding((LinearLayout) rootView, etApiKey, etBaseUrl, etModel,
          etName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
