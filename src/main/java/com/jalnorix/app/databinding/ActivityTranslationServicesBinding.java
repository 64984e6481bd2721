/*
 * Binds the translation services screen: a LinearLayout root with a back ImageButton, a
 * LinearLayout container and a ConstraintLayout held in the toolbar field. inflate builds the
 * tree, and bind finds these three views by ID. bind throws if any view is absent, so a returned
 * binding has all fields set.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class ActivityTranslationServicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnGoBack;

  @NonNull
  public final LinearLayout servicesContainer;

  @NonNull
  public final ConstraintLayout toolbar;

  private ActivityTranslationServicesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnGoBack, @NonNull LinearLayout servicesContainer,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.btnGoBack = btnGoBack;
    this.servicesContainer = servicesContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTranslationServicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTranslationServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back. Attachment is done by hand below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_translation_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTranslationServicesBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // btnGoBack is checked first, then servicesContainer, then toolbar; the first one absent ends
    // the block.
    missingId: {
      id = R.id.btnGoBack;
      ImageButton btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }

      id = R.id.servicesContainer;
      LinearLayout servicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (servicesContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to LinearLayout assumes the inflated layout's root has that type; otherwise
      // ClassCastException is thrown here.
      return new ActivityTranslationServicesBinding((LinearLayout) rootView, btnGoBack,
          servicesContainer, toolbar);
    }
    // Puts the readable resource name of the missing view in the exception message instead of the
    // raw integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
