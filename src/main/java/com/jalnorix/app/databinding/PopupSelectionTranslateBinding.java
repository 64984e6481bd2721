/*
 * Holds the ProgressBar and TextView of the popup_selection_translate layout under a
 * MaterialCardView root. inflate loads the layout, optionally attaches it, then calls bind. bind
 * looks up progressPopup before tvPopupResult and throws on the first absent one.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class PopupSelectionTranslateBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ProgressBar progressPopup;

  @NonNull
  public final TextView tvPopupResult;

  private PopupSelectionTranslateBinding(@NonNull MaterialCardView rootView,
      @NonNull ProgressBar progressPopup, @NonNull TextView tvPopupResult) {
    this.rootView = rootView;
    this.progressPopup = progressPopup;
    this.tvPopupResult = tvPopupResult;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSelectionTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the card is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupSelectionTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attachment, if requested, is done by addView,
    // so the returned root stays the card itself.
    View root = inflater.inflate(R.layout.popup_selection_translate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupSelectionTranslateBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      // If both children are absent, only progressPopup is reported, because it is checked first.
      id = R.id.progressPopup;
      ProgressBar progressPopup = ViewBindings.findChildViewById(rootView, id);
      if (progressPopup == null) {
        break missingId;
      }

      id = R.id.tvPopupResult;
      TextView tvPopupResult = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupResult == null) {
        break missingId;
      }

      // Reached only after both lookups succeeded; the cast requires the root to be a
      // MaterialCardView.
      return new PopupSelectionTranslateBinding((MaterialCardView) rootView, progressPopup,
          tvPopupResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
