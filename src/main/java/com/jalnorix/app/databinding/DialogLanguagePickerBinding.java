/*
 * Binds the views of the language picker dialog layout under a FrameLayout root: a close icon, a
 * card, a search field and the language list. Both inflate overloads inflate that layout and pass
 * its root to bind. bind looks up the four IDs in a fixed order and returns a binding only if
 * every one resolves, otherwise it throws with the name of the first missing ID.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class DialogLanguagePickerBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageView btnClose;

  public final MaterialCardView cardView;

  /**
   * Only the list view is held here. This class sets no adapter or layout manager on it, so
   * callers must set both before any items show.
   */
  public final RecyclerView languageList;

  public final EditText searchInput;

  private DialogLanguagePickerBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnClose,
      @NonNull MaterialCardView cardView, @NonNull RecyclerView languageList,
      @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.cardView = cardView;
    this.languageList = languageList;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root is the layout's own top view, not parent, because the inflater is told not to attach.
    // That is the view bind then searches.
    View root = inflater.inflate(R.layout.dialog_language_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLanguagePickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.cardView;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.languageList;
      // A null here also covers a layout where languageList was removed or renamed; bind then
      // reports R.id.languageList.
      RecyclerView languageList = ViewBindings.findChildViewById(rootView, id);
      if (languageList == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      return new DialogLanguagePickerBinding((FrameLayout) rootView, btnClose, cardView,
          languageList, searchInput);
    }
    // The lookup of the name reads the root's resources, so it uses the same resource table the
    // layout was inflated from.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
