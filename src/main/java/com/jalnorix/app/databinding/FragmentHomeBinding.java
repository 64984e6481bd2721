/*
 * Holds typed references to the home screen under a ConstraintLayout root: a LinearLayout
 * entrance, a Guideline, a quick-access RecyclerView grid, a search card and a heading text. Both
 * inflate methods load R.layout.fragment_home and end in bind. bind looks up the five views by id
 * in order. It either returns a fully populated instance or throws, naming the first missing id.
 * Callers reach the views only through the fields and getRoot.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jalnorix.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout browserEntrance;

  /**
   * The guideline is looked up like the other views, so bind requires it even though a Guideline
   * draws nothing.
   */
  @NonNull
  public final Guideline guidelineTop;

  @NonNull
  public final RecyclerView quickAccessGrid;

  @NonNull
  public final MaterialCardView searchCard;

  @NonNull
  public final TextView tvHomeHeading;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout browserEntrance, @NonNull Guideline guidelineTop,
      @NonNull RecyclerView quickAccessGrid, @NonNull MaterialCardView searchCard,
      @NonNull TextView tvHomeHeading) {
    this.rootView = rootView;
    this.browserEntrance = browserEntrance;
    this.guidelineTop = guidelineTop;
    this.quickAccessGrid = quickAccessGrid;
    this.searchCard = searchCard;
    this.tvHomeHeading = tvHomeHeading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself is told not to attach, so attachToParent true with a null parent would
    // throw at addView.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.browserEntrance;
      LinearLayout browserEntrance = ViewBindings.findChildViewById(rootView, id);
      if (browserEntrance == null) {
        break missingId;
      }

      id = R.id.guidelineTop;
      Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop == null) {
        break missingId;
      }

      id = R.id.quickAccessGrid;
      RecyclerView quickAccessGrid = ViewBindings.findChildViewById(rootView, id);
      if (quickAccessGrid == null) {
        break missingId;
      }

      id = R.id.searchCard;
      MaterialCardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.tvHomeHeading;
      TextView tvHomeHeading = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeading == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout for this cast to succeed.
      return new FragmentHomeBinding((ConstraintLayout) rootView, browserEntrance, guidelineTop,
          quickAccessGrid, searchCard, tvHomeHeading);
    }
    // Example: a layout lacking only searchCard passes the first three lookups, sets id to
    // R.id.searchCard and breaks, so that name ends up in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
