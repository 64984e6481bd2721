/*
 * Binds the views of the text service picker dialog layout: a close icon and two LinearLayout
 * containers under a FrameLayout root. Both inflate overloads end in bind, which looks up
 * advancedServices, btnClose and freeServices in that order. bind returns a binding only when all
 * three are present, otherwise it throws naming the first one missing.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class DialogTextServicePickerBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * The binding adds no children to advancedServices or freeServices. It only exposes the two
   * containers to callers.
   */
  public final LinearLayout advancedServices;

  public final ImageView btnClose;

  public final LinearLayout freeServices;

  private DialogTextServicePickerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout advancedServices, @NonNull ImageView btnClose,
      @NonNull LinearLayout freeServices) {
    this.rootView = rootView;
    this.advancedServices = advancedServices;
    this.btnClose = btnClose;
    this.freeServices = freeServices;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextServicePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextServicePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, so that combination requires a real
    // ViewGroup.
    View root = inflater.inflate(R.layout.dialog_text_service_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextServicePickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.advancedServices;
      LinearLayout advancedServices = ViewBindings.findChildViewById(rootView, id);
      if (advancedServices == null) {
        break missingId;
      }

      id = R.id.btnClose;
      // btnClose is declared as ImageView here, so the view with this ID in this layout must be an
      // ImageView or a subclass.
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.freeServices;
      LinearLayout freeServices = ViewBindings.findChildViewById(rootView, id);
      if (freeServices == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a FrameLayout.
      return new DialogTextServicePickerBinding((FrameLayout) rootView, advancedServices, btnClose,
          freeServices);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
