/*
 * Binds the four required views of R.layout.activity_subscription, two RecyclerViews, a
 * MaterialToolbar and a TextView, to final fields, following the same inflate-then-bind path as
 * the settings binding. bind looks up rvFeatures, rvPlans, toolbar and tvCurrentPlan in that order
 * and stops at the first absent one, throwing NullPointerException with its resource name;
 * otherwise it casts the root to LinearLayout and builds the instance.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.jalnorix.app.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvFeatures;

  @NonNull
  public final RecyclerView rvPlans;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCurrentPlan;

  private ActivitySubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvFeatures, @NonNull RecyclerView rvPlans,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvCurrentPlan) {
    this.rootView = rootView;
    this.rvFeatures = rvFeatures;
    this.rvPlans = rvPlans;
    this.toolbar = toolbar;
    this.tvCurrentPlan = tvCurrentPlan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind casts;
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rvFeatures;
      RecyclerView rvFeatures = ViewBindings.findChildViewById(rootView, id);
      if (rvFeatures == null) {
        break missingId;
      }
      id = R.id.rvPlans;
      RecyclerView rvPlans = ViewBindings.findChildViewById(rootView, id);
      if (rvPlans == null) {
        break missingId;
      }
      // Here R.id.toolbar must resolve to a MaterialToolbar, unlike the settings layout, where the
      // same id is a ConstraintLayout.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.tvCurrentPlan;
      TextView tvCurrentPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPlan == null) {
        break missingId;
      }

      return new ActivitySubscriptionBinding((LinearLayout) rootView, rvFeatures, rvPlans, toolbar,
          tvCurrentPlan);
    }
    // Runs only after a break, with id still holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
