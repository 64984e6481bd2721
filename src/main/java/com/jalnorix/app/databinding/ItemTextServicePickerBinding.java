/*
 * Binds the item_text_service_picker layout, a LinearLayout root with a checkbox, an icon and a
 * name text, to typed final fields. inflate builds the tree and hands its root to bind, which
 * resolves the three children by id in order. The binding is constructed only after all are found;
 * the first missing child causes a NullPointerException that names its resource.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class ItemTextServicePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatCheckBox serviceCheck;

  @NonNull
  public final ImageView serviceIcon;

  @NonNull
  public final TextView serviceName;

  private ItemTextServicePickerBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatCheckBox serviceCheck, @NonNull ImageView serviceIcon,
      @NonNull TextView serviceName) {
    this.rootView = rootView;
    this.serviceCheck = serviceCheck;
    this.serviceIcon = serviceIcon;
    this.serviceName = serviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextServicePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so layout params are not built from the root's layout
    // attributes here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextServicePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind gets the inflated root; with attachToParent true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.item_text_service_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextServicePickerBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the error below.
    int id;
    // id tracks the view being looked up. serviceCheck is checked first, then serviceIcon, then
    // serviceName, and the first null breaks out with id still on it.
    missingId: {
      id = R.id.serviceCheck;
      AppCompatCheckBox serviceCheck = ViewBindings.findChildViewById(rootView, id);
      if (serviceCheck == null) {
        break missingId;
      }

      id = R.id.serviceIcon;
      ImageView serviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (serviceIcon == null) {
        break missingId;
      }

      id = R.id.serviceName;
      TextView serviceName = ViewBindings.findChildViewById(rootView, id);
      if (serviceName == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after the lookups, so a root of another type throws
      // ClassCastException only when all three children exist.
      return new ItemTextServicePickerBinding((LinearLayout) rootView, serviceCheck, serviceIcon,
          serviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
