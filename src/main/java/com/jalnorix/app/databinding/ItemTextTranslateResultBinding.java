/*
 * Holds typed references to the views of the item_text_translate_result layout so callers reach
 * them without repeated ID lookups. The short inflate overload delegates to the three-argument
 * one, which inflates the layout, optionally adds it to a parent and passes the root to bind. bind
 * looks up eleven children by ID in a fixed order, then either builds the holder from all of them
 * or throws naming the first one absent. An instance exposes the root through getRoot and the
 * children as public final fields that do not change after construction.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

/**
 * Instances come only from bind, since the constructor is private, so every field is set from a
 * lookup that returned non-null.
 */
public final class ItemTextTranslateResultBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageButton btnResultCopy;

  @NonNull
  public final AppCompatImageButton btnResultExpand;

  @NonNull
  public final MaterialCardView errorActionCard;

  @NonNull
  public final AppCompatTextView errorActionText;

  @NonNull
  public final LinearLayout errorRow;

  @NonNull
  public final AppCompatTextView errorText;

  @NonNull
  public final AppCompatImageView ivEngineLogo;

  @NonNull
  public final MaterialCardView resultCard;

  @NonNull
  public final LottieAnimationView resultLoading;

  @NonNull
  public final TextView tvEngineName;

  @NonNull
  public final TextView tvTranslation;

  /**
   * Stores the references as given and checks nothing itself; it relies on bind having rejected
   * any null.
   */
  private ItemTextTranslateResultBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton btnResultCopy, @NonNull AppCompatImageButton btnResultExpand,
      @NonNull MaterialCardView errorActionCard, @NonNull AppCompatTextView errorActionText,
      @NonNull LinearLayout errorRow, @NonNull AppCompatTextView errorText,
      @NonNull AppCompatImageView ivEngineLogo, @NonNull MaterialCardView resultCard,
      @NonNull LottieAnimationView resultLoading, @NonNull TextView tvEngineName,
      @NonNull TextView tvTranslation) {
    this.rootView = rootView;
    this.btnResultCopy = btnResultCopy;
    this.btnResultExpand = btnResultExpand;
    this.errorActionCard = errorActionCard;
    this.errorActionText = errorActionText;
    this.errorRow = errorRow;
    this.errorText = errorText;
    this.ivEngineLogo = ivEngineLogo;
    this.resultCard = resultCard;
    this.resultLoading = resultLoading;
    this.tvEngineName = tvEngineName;
    this.tvTranslation = tvTranslation;
  }

  /**
   * Returns the FrameLayout that bind received, unchanged, so it is the outer view of the whole
   * item.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ItemTextTranslateResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextTranslateResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent without adding the view. Adding happens on the next lines, so bind always receives
    // the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.item_text_translate_result, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextTranslateResultBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      // Each lookup writes id before searching, so when a break leaves the block id still holds
      // the ID that failed. For example, if only errorRow is absent, the first four lookups
      // succeed and the exception names errorRow.
      id = R.id.btnResultCopy;
      AppCompatImageButton btnResultCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnResultCopy == null) {
        break missingId;
      }

      id = R.id.btnResultExpand;
      AppCompatImageButton btnResultExpand = ViewBindings.findChildViewById(rootView, id);
      if (btnResultExpand == null) {
        break missingId;
      }

      id = R.id.errorActionCard;
      MaterialCardView errorActionCard = ViewBindings.findChildViewById(rootView, id);
      if (errorActionCard == null) {
        break missingId;
      }

      id = R.id.errorActionText;
      AppCompatTextView errorActionText = ViewBindings.findChildViewById(rootView, id);
      if (errorActionText == null) {
        break missingId;
      }

      id = R.id.errorRow;
      LinearLayout errorRow = ViewBindings.findChildViewById(rootView, id);
      if (errorRow == null) {
        break missingId;
      }

      id = R.id.errorText;
      AppCompatTextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.ivEngineLogo;
      AppCompatImageView ivEngineLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivEngineLogo == null) {
        break missingId;
      }

      id = R.id.resultCard;
      MaterialCardView resultCard = ViewBindings.findChildViewById(rootView, id);
      if (resultCard == null) {
        break missingId;
      }

      id = R.id.resultLoading;
      LottieAnimationView resultLoading = ViewBindings.findChildViewById(rootView, id);
      if (resultLoading == null) {
        break missingId;
      }

      id = R.id.tvEngineName;
      TextView tvEngineName = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineName == null) {
        break missingId;
      }

      id = R.id.tvTranslation;
      TextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null; the cast throws ClassCastException
      // if the root is not a FrameLayout.
      return new ItemTextTranslateResultBinding((FrameLayout) rootView, btnResultCopy,
          btnResultExpand, errorActionCard, errorActionText, errorRow, errorText, ivEngineLogo,
          resultCard, resultLoading, tvEngineName, tvTranslation);
    }
    // Converts the numeric ID into its resource name, of the form package:id/entry, for a readable
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
