/*
 * Holds typed references to the three TextViews of the item_translate_rule layout under a
 * MaterialCardView root. inflate loads the layout and passes the root to bind, which finds
 * tvRuleId, tvRuleMatches and tvRuleSelectors in that order and throws on the first that is
 * absent.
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

public final class ItemTranslateRuleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvRuleId;

  @NonNull
  public final TextView tvRuleMatches;

  @NonNull
  public final TextView tvRuleSelectors;

  private ItemTranslateRuleBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvRuleId,
      @NonNull TextView tvRuleMatches, @NonNull TextView tvRuleSelectors) {
    this.rootView = rootView;
    this.tvRuleId = tvRuleId;
    this.tvRuleMatches = tvRuleMatches;
    this.tvRuleSelectors = tvRuleSelectors;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranslateRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the card is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranslateRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_translate_rule, parent, false);
    // The inflater was told not to attach, so the view is added here only on request. A true flag
    // with a null parent fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranslateRuleBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.tvRuleId;
      TextView tvRuleId = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleId == null) {
        break missingId;
      }

      id = R.id.tvRuleMatches;
      TextView tvRuleMatches = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleMatches == null) {
        break missingId;
      }

      id = R.id.tvRuleSelectors;
      TextView tvRuleSelectors = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleSelectors == null) {
        break missingId;
      }

      // The root must itself be a MaterialCardView; any other root type throws ClassCastException
      // here after all three lookups succeeded.
      return new ItemTranslateRuleBinding((MaterialCardView) rootView, tvRuleId, tvRuleMatches,
          tvRuleSelectors);
    }
    // If tvRuleMatches alone is absent, id still holds R.id.tvRuleMatches here, and its name goes
    // into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
