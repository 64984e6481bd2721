/*
 * Binds one custom engine entry: a MaterialCardView root holding a name text, a detail text and a
 * delete ImageButton. inflate builds the card and passes it to bind, which succeeds only when all
 * three child views are present.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class ItemCustomEngineBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The only interactive view here; the binding just exposes it, and listeners are set by whoever
   * uses the binding.
   */
  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvName;

  private ItemCustomEngineBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnDelete, @NonNull TextView tvDetail, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.tvDetail = tvDetail;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomEngineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomEngineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent for layout params but left detached unless
    // attachToParent is true, when addView attaches it.
    View root = inflater.inflate(R.layout.item_custom_engine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomEngineBinding bind(@NonNull View rootView) {
    int id;
    // The order btnDelete, tvDetail, tvName decides which ID is reported when more than one is
    // missing: with tvDetail and tvName both absent, the message names tvDetail.
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a MaterialCardView.
      return new ItemCustomEngineBinding((MaterialCardView) rootView, btnDelete, tvDetail, tvName);
    }
    // id here is the ID of the first lookup that returned null, turned into its package:id/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
