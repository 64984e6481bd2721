/*
 * Holds typed references to the two children of the item_translation_history layout, a TextView
 * and an ImageView, under a LinearLayout root. Both inflate overloads end in bind. bind checks
 * historyContent first and removeHistory second and throws if either is absent, so a returned
 * instance always has both set.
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

import com.jalnorix.app.R;

public final class ItemTranslationHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView historyContent;

  @NonNull
  public final ImageView removeHistory;

  private ItemTranslationHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView historyContent, @NonNull ImageView removeHistory) {
    this.rootView = rootView;
    this.historyContent = historyContent;
    this.removeHistory = removeHistory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranslationHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the row stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranslationHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag given to the inflater is always false. The root is added below instead, so
    // that bind receives the row and not the parent.
    View root = inflater.inflate(R.layout.item_translation_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranslationHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.historyContent;
      TextView historyContent = ViewBindings.findChildViewById(rootView, id);
      if (historyContent == null) {
        break missingId;
      }

      id = R.id.removeHistory;
      ImageView removeHistory = ViewBindings.findChildViewById(rootView, id);
      if (removeHistory == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top view is another type fails here
      // with ClassCastException.
      return new ItemTranslationHistoryBinding((LinearLayout) rootView, historyContent,
          removeHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
