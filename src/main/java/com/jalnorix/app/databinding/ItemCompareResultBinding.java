/*
 * Binds one comparison result row: a MaterialCardView root holding text views for an engine's
 * name, its latency and its translation. A caller inflates a row, or binds a row that already
 * exists, and then fills in the three texts.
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

/**
 * Each row gets its own binding, and a binding's fields always point at the views of the one card
 * it was bound to.
 */
public final class ItemCompareResultBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvEngineName;

  @NonNull
  public final TextView tvLatency;

  @NonNull
  public final TextView tvTranslation;

  private ItemCompareResultBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvEngineName, @NonNull TextView tvLatency,
      @NonNull TextView tvTranslation) {
    this.rootView = rootView;
    this.tvEngineName = tvEngineName;
    this.tvLatency = tvLatency;
    this.tvTranslation = tvTranslation;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCompareResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCompareResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; with attachToParent false, the caller, for
    // instance a list adapter, decides when to add the card.
    View root = inflater.inflate(R.layout.item_compare_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCompareResultBinding bind(@NonNull View rootView) {
    int id;
    // Looks up the engine name, then latency, then translation, and breaks out at the first one
    // missing, so id names that view.
    missingId: {
      id = R.id.tvEngineName;
      TextView tvEngineName = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineName == null) {
        break missingId;
      }

      id = R.id.tvLatency;
      TextView tvLatency = ViewBindings.findChildViewById(rootView, id);
      if (tvLatency == null) {
        break missingId;
      }

      id = R.id.tvTranslation;
      TextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a MaterialCardView.
      return new ItemCompareResultBinding((MaterialCardView) rootView, tvEngineName, tvLatency,
          tvTranslation);
    }
    // A missing tvLatency produces a message ending in ":id/tvLatency", since getResourceName
    // returns package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
