/*
 * Holds typed references to the translation-history dialog: a close image, an empty-state text, a
 * card and a RecyclerView list, under a FrameLayout root. The inflate methods load
 * R.layout.dialog_translation_history and pass the result to bind. bind looks up each view by id
 * and stops at the first one that is absent. Otherwise it returns an instance with every field
 * set, and callers hook up the list and close button through those fields.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class DialogTranslationHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView emptyHistory;

  @NonNull
  public final MaterialCardView historyCard;

  @NonNull
  public final RecyclerView historyList;

  /**
   * Only bind calls this, after confirming that each argument was found.
   */
  private DialogTranslationHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnClose, @NonNull TextView emptyHistory,
      @NonNull MaterialCardView historyCard, @NonNull RecyclerView historyList) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.emptyHistory = emptyHistory;
    this.historyCard = historyCard;
    this.historyList = historyList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTranslationHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTranslationHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater give the root layout params for that container
    // without adding it; adding is done only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_translation_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTranslationHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.emptyHistory;
      TextView emptyHistory = ViewBindings.findChildViewById(rootView, id);
      if (emptyHistory == null) {
        break missingId;
      }

      id = R.id.historyCard;
      MaterialCardView historyCard = ViewBindings.findChildViewById(rootView, id);
      if (historyCard == null) {
        break missingId;
      }

      id = R.id.historyList;
      RecyclerView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw ClassCastException.
      return new DialogTranslationHistoryBinding((FrameLayout) rootView, btnClose, emptyHistory,
          historyCard, historyList);
    }
    // Converts id to its resource name so the NullPointerException names the missing view instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
