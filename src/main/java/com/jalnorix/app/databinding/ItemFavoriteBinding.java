/*
 * Binds the item_favorite layout, a ConstraintLayout root with nine named children, to typed final
 * fields. Callers can inflate the layout through either inflate method or pass an already inflated
 * root to bind; both routes end in bind. bind looks up every child by resource id and builds the
 * instance only after all nine are found. A missing child stops construction with a
 * NullPointerException naming its resource, so any instance that exists holds all nine views.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class ItemFavoriteBinding implements ViewBinding {
  /**
   * Private, and handed out only by getRoot with its ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView btnDeleteItem;

  @NonNull
  public final AppCompatImageView btnEditItem;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatImageView ivDrag;

  @NonNull
  public final FrameLayout ivIcon;

  @NonNull
  public final AppCompatImageView ivIconImage;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvUrl;

  private ItemFavoriteBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView btnDeleteItem, @NonNull AppCompatImageView btnEditItem,
      @NonNull View divider, @NonNull AppCompatImageView ivDrag, @NonNull FrameLayout ivIcon,
      @NonNull AppCompatImageView ivIconImage, @NonNull LinearLayout titleContainer,
      @NonNull AppCompatTextView tvTitle, @NonNull AppCompatTextView tvUrl) {
    this.rootView = rootView;
    this.btnDeleteItem = btnDeleteItem;
    this.btnEditItem = btnEditItem;
    this.divider = divider;
    this.ivDrag = ivDrag;
    this.ivIcon = ivIcon;
    this.ivIconImage = ivIconImage;
    this.titleContainer = titleContainer;
    this.tvTitle = tvTitle;
    this.tvUrl = tvUrl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from the layout's own attributes.
    // attachToRoot stays false so the call returns the inflated view rather than the parent, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_favorite, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFavoriteBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the error below.
    int id;
    // Each step sets id before searching, so a null result breaks out of the block with id naming
    // the missing view. Lookups run in field order, so if both tvTitle and tvUrl were absent the
    // error would name tvTitle.
    missingId: {
      id = R.id.btnDeleteItem;
      AppCompatImageView btnDeleteItem = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteItem == null) {
        break missingId;
      }

      id = R.id.btnEditItem;
      AppCompatImageView btnEditItem = ViewBindings.findChildViewById(rootView, id);
      if (btnEditItem == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.ivDrag;
      AppCompatImageView ivDrag = ViewBindings.findChildViewById(rootView, id);
      if (ivDrag == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      FrameLayout ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.ivIconImage;
      AppCompatImageView ivIconImage = ViewBindings.findChildViewById(rootView, id);
      if (ivIconImage == null) {
        break missingId;
      }

      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUrl;
      AppCompatTextView tvUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvUrl == null) {
        break missingId;
      }

      // The cast runs only after all nine lookups succeed, so a root of another type fails with
      // ClassCastException instead of the missing-view error.
      return new ItemFavoriteBinding((ConstraintLayout) rootView, btnDeleteItem, btnEditItem,
          divider, ivDrag, ivIcon, ivIconImage, titleContainer, tvTitle, tvUrl);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
