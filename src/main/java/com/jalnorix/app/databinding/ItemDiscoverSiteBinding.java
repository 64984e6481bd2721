/*
 * Binds one discover-site item: a LinearLayout root holding a card, an icon, a label and two plain
 * Views, vStart and vEnd. inflate builds the tree and calls bind, which looks up the five children
 * in a fixed order and throws on the first one missing. The two plain Views are exposed only as
 * View, so callers get just base View operations such as visibility and sizing on them.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class ItemDiscoverSiteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardItem;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvLabel;

  /**
   * Typed as plain View; the layout may declare any view class under this ID, because no narrower
   * type is required.
   */
  @NonNull
  public final View vEnd;

  @NonNull
  public final View vStart;

  private ItemDiscoverSiteBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardItem, @NonNull ImageView ivIcon, @NonNull TextView tvLabel,
      @NonNull View vEnd, @NonNull View vStart) {
    this.rootView = rootView;
    this.cardItem = cardItem;
    this.ivIcon = ivIcon;
    this.tvLabel = tvLabel;
    this.vEnd = vEnd;
    this.vStart = vStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiscoverSiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiscoverSiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the root is added to it below just when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_discover_site, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiscoverSiteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go cardItem, ivIcon, tvLabel, vEnd, vStart; if both spacer views are missing, the
    // message names vEnd because it is checked first.
    missingId: {
      id = R.id.cardItem;
      MaterialCardView cardItem = ViewBindings.findChildViewById(rootView, id);
      if (cardItem == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvLabel;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      id = R.id.vEnd;
      View vEnd = ViewBindings.findChildViewById(rootView, id);
      if (vEnd == null) {
        break missingId;
      }

      id = R.id.vStart;
      View vStart = ViewBindings.findChildViewById(rootView, id);
      if (vStart == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout, even when
      // all five children were found.
      return new ItemDiscoverSiteBinding((LinearLayout) rootView, cardItem, ivIcon, tvLabel, vEnd,
          vStart);
    }
    // Converts the failed lookup's ID to package:id/name form, so a missing vStart gives a message
    // ending in ":id/vStart".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
