/*
 * Holds typed references to the discover screen under a LinearLayout root: category tabs, a
 * preview card, a GeckoView, a FrameLayout gesture layer and a RecyclerView row of site icons. The
 * inflate methods load R.layout.fragment_discover and pass the root to bind. bind requires each of
 * the five views and throws on the first one that is absent. Callers drive the tabs, the icon list
 * and the GeckoView through the public fields, and getRoot is the view to display.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.jalnorix.app.R;

import org.mozilla.geckoview.GeckoView;

public final class FragmentDiscoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout categoryTabs;

  @NonNull
  public final MaterialCardView previewCard;

  @NonNull
  public final GeckoView previewGeckoView;

  @NonNull
  public final FrameLayout previewGestureLayer;

  @NonNull
  public final RecyclerView siteIconsRow;

  /**
   * Reached only from bind, once all five views were found.
   */
  private FragmentDiscoverBinding(@NonNull LinearLayout rootView,
      @NonNull TabLayout categoryTabs, @NonNull MaterialCardView previewCard,
      @NonNull GeckoView previewGeckoView, @NonNull FrameLayout previewGestureLayer,
      @NonNull RecyclerView siteIconsRow) {
    this.rootView = rootView;
    this.categoryTabs = categoryTabs;
    this.previewCard = previewCard;
    this.previewGeckoView = previewGeckoView;
    this.previewGestureLayer = previewGestureLayer;
    this.siteIconsRow = siteIconsRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params; attachment is decided separately, so the root is
    // added at most once.
    View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.categoryTabs;
      TabLayout categoryTabs = ViewBindings.findChildViewById(rootView, id);
      if (categoryTabs == null) {
        break missingId;
      }

      id = R.id.previewCard;
      MaterialCardView previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.previewGeckoView;
      // The lookup is typed by assignment, so a view with this id that is not a GeckoView fails
      // with ClassCastException here rather than later.
      GeckoView previewGeckoView = ViewBindings.findChildViewById(rootView, id);
      if (previewGeckoView == null) {
        break missingId;
      }

      id = R.id.previewGestureLayer;
      FrameLayout previewGestureLayer = ViewBindings.findChildViewById(rootView, id);
      if (previewGestureLayer == null) {
        break missingId;
      }

      id = R.id.siteIconsRow;
      RecyclerView siteIconsRow = ViewBindings.findChildViewById(rootView, id);
      if (siteIconsRow == null) {
        break missingId;
      }

      // Casting the root requires a LinearLayout; any other type throws ClassCastException.
      return new FragmentDiscoverBinding((LinearLayout) rootView, categoryTabs, previewCard,
          previewGeckoView, previewGestureLayer, siteIconsRow);
    }
    // If both previewCard and siteIconsRow are missing, the message names previewCard, the earlier
    // check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
