/*
 * Binds the favorites layout to typed fields: inflate creates R.layout.activity_favorites and
 * passes the root to bind, which looks up ten required views by id. Binding succeeds only when
 * every view is found, so every field of a returned instance is non-null; otherwise an exception
 * names the first missing id. The views have mixed classes, among them LinearLayout, FrameLayout,
 * ConstraintLayout and RecyclerView, and each lookup result is assigned to its declared type.
 * getRoot returns the LinearLayout root.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

public final class ActivityFavoritesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The back control is an AppCompat image button, whereas btnDone and btnEdit are Material
   * buttons; each must match the class declared in the layout.
   */
  @NonNull
  public final AppCompatImageButton btnBack;

  @NonNull
  public final MaterialButton btnDone;

  @NonNull
  public final MaterialButton btnEdit;

  /**
   * Held as a LinearLayout; the layout's view with this id must be that class or a subclass.
   */
  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final FrameLayout endContainer;

  @NonNull
  public final FrameLayout favoriteCard;

  @NonNull
  public final LinearLayout favoriteListContainer;

  /**
   * The header is a ConstraintLayout, so any view found under this id must be compatible with it.
   */
  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final RecyclerView rvFavorites;

  @NonNull
  public final AppCompatTextView tvTitle;

  private ActivityFavoritesBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnBack, @NonNull MaterialButton btnDone,
      @NonNull MaterialButton btnEdit, @NonNull LinearLayout emptyView,
      @NonNull FrameLayout endContainer, @NonNull FrameLayout favoriteCard,
      @NonNull LinearLayout favoriteListContainer, @NonNull ConstraintLayout header,
      @NonNull RecyclerView rvFavorites, @NonNull AppCompatTextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.btnEdit = btnEdit;
    this.emptyView = emptyView;
    this.endContainer = endContainer;
    this.favoriteCard = favoriteCard;
    this.favoriteListContainer = favoriteListContainer;
    this.header = header;
    this.rvFavorites = rvFavorites;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root instead of the parent.
    View root = inflater.inflate(R.layout.activity_favorites, parent, false);
    // A true flag needs a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoritesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ten lookups run in field order from btnBack to tvTitle; id is set before each one, so the
    // first null breaks out with id naming that view and later views are not searched.
    missingId: {
      id = R.id.btnBack;
      AppCompatImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDone;
      MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.endContainer;
      FrameLayout endContainer = ViewBindings.findChildViewById(rootView, id);
      if (endContainer == null) {
        break missingId;
      }

      id = R.id.favoriteCard;
      FrameLayout favoriteCard = ViewBindings.findChildViewById(rootView, id);
      if (favoriteCard == null) {
        break missingId;
      }

      id = R.id.favoriteListContainer;
      LinearLayout favoriteListContainer = ViewBindings.findChildViewById(rootView, id);
      if (favoriteListContainer == null) {
        break missingId;
      }

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.rvFavorites;
      RecyclerView rvFavorites = ViewBindings.findChildViewById(rootView, id);
      if (rvFavorites == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The layout root is cast to LinearLayout, which throws ClassCastException for any other
      // root class.
      return new ActivityFavoritesBinding((LinearLayout) rootView, btnBack, btnDone, btnEdit,
          emptyView, endContainer, favoriteCard, favoriteListContainer, header, rvFavorites,
          tvTitle);
    }
    // Example: if every view down to favoriteCard exists but favoriteListContainer does not, id is
    // R.id.favoriteListContainer and the message ends with id/favoriteListContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
