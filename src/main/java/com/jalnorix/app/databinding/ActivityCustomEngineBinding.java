/*
 * Wraps the custom-engine layout: inflate creates R.layout.activity_custom_engine and bind
 * resolves its add button, engine list and toolbar into final fields. bind throws rather than
 * returning a partial binding, so all three fields are non-null on any returned instance. getRoot
 * exposes the LinearLayout root.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

public final class ActivityCustomEngineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdd;

  @NonNull
  public final RecyclerView rvEngines;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityCustomEngineBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull RecyclerView rvEngines, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.rvEngines = rvEngines;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomEngineBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomEngineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the call returns the layout root, which bind then casts to
    // LinearLayout.
    View root = inflater.inflate(R.layout.activity_custom_engine, parent, false);
    // parent must be non-null whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomEngineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go in the order btnAdd, rvEngines, toolbar; id is updated before each, so after a
    // break it identifies the first view that was not found.
    missingId: {
      id = R.id.btnAdd;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.rvEngines;
      RecyclerView rvEngines = ViewBindings.findChildViewById(rootView, id);
      if (rvEngines == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A non-LinearLayout root ends in ClassCastException here.
      return new ActivityCustomEngineBinding((LinearLayout) rootView, btnAdd, rvEngines, toolbar);
    }
    // Example: a layout lacking only rvEngines produces a message ending in id/rvEngines.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
