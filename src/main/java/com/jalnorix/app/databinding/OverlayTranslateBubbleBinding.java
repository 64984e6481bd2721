/*
 * Holds the single TextView of the overlay_translate_bubble layout together with its
 * MaterialCardView root. inflate loads the layout and calls bind. bind needs only one lookup, so
 * it checks it directly instead of breaking out of a labeled block.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class OverlayTranslateBubbleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvBubbleText;

  private OverlayTranslateBubbleBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvBubbleText) {
    this.rootView = rootView;
    this.tvBubbleText = tvBubbleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayTranslateBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayTranslateBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_translate_bubble, parent, false);
    // Setting attachToParent to true needs a non-null parent, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayTranslateBubbleBinding bind(@NonNull View rootView) {
    int id = R.id.tvBubbleText;
    TextView tvBubbleText = ViewBindings.findChildViewById(rootView, id);
    if (tvBubbleText == null) {
      // The message names the missing view by the resource name of tvBubbleText rather than by its
      // number.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Throws ClassCastException if the root is not a MaterialCardView.
    return new OverlayTranslateBubbleBinding((MaterialCardView) rootView, tvBubbleText);
  }
}
