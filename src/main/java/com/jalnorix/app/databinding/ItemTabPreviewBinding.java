/*
 * Binds the item_tab_preview layout, a MaterialCardView root with a close button, a plain preview
 * view and a title text, to typed final fields. Both inflate methods pass the inflated root to
 * bind, which finds the three children by id and constructs the binding only when all are present.
 * A missing child raises a NullPointerException naming its resource.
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

public final class ItemTabPreviewBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnCloseTab;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View tabPreview;

  @NonNull
  public final TextView tvTitle;

  private ItemTabPreviewBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnCloseTab, @NonNull View tabPreview, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCloseTab = btnCloseTab;
    this.tabPreview = tabPreview;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the inflated root that bind searches. When
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_tab_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabPreviewBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the error below.
    int id;
    // id is set before each lookup in the order btnCloseTab, tabPreview, tvTitle, so a break
    // leaves it on the first view that was not found.
    missingId: {
      id = R.id.btnCloseTab;
      ImageButton btnCloseTab = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseTab == null) {
        break missingId;
      }

      id = R.id.tabPreview;
      View tabPreview = ViewBindings.findChildViewById(rootView, id);
      if (tabPreview == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemTabPreviewBinding((MaterialCardView) rootView, btnCloseTab, tabPreview,
          tvTitle);
    }
    // getResourceName converts the id left by the failing lookup into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
