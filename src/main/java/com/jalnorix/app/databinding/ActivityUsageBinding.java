/*
 * Holds typed references to the views of R.layout.activity_usage: a toolbar, two progress
 * indicators and three text views under a LinearLayout root. Callers get an instance either
 * through one of the inflate overloads, which both end in bind, or by passing an already inflated
 * root straight to bind. bind looks up each required child by ID and throws if any is absent, so a
 * returned binding never holds a null field.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalnorix.app.R;

public final class ActivityUsageBinding implements ViewBinding {
  /**
   * Root of the layout and the value of getRoot. It is typed LinearLayout because bind casts the
   * root to that class.
   */
  private final LinearLayout rootView;

  public final LinearProgressIndicator progressDaily;

  public final LinearProgressIndicator progressMonthly;

  public final MaterialToolbar toolbar;

  public final TextView tvDailyUsage;

  public final TextView tvMonthlyUsage;

  public final TextView tvPlanInfo;

  private ActivityUsageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator progressDaily,
      @NonNull LinearProgressIndicator progressMonthly, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvDailyUsage, @NonNull TextView tvMonthlyUsage,
      @NonNull TextView tvPlanInfo) {
    this.rootView = rootView;
    this.progressDaily = progressDaily;
    this.progressMonthly = progressMonthly;
    this.toolbar = toolbar;
    this.tvDailyUsage = tvDailyUsage;
    this.tvMonthlyUsage = tvMonthlyUsage;
    this.tvPlanInfo = tvPlanInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than parent, which
    // is what bind needs. Parent is still passed so the root gets layout parameters that fit it.
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsageBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the first view that was
    // not found.
    int id;
    missingId: {
      id = R.id.progressDaily;
      LinearProgressIndicator progressDaily = ViewBindings.findChildViewById(rootView, id);
      if (progressDaily == null) {
        break missingId;
      }

      id = R.id.progressMonthly;
      LinearProgressIndicator progressMonthly = ViewBindings.findChildViewById(rootView, id);
      if (progressMonthly == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDailyUsage;
      TextView tvDailyUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvDailyUsage == null) {
        break missingId;
      }

      id = R.id.tvMonthlyUsage;
      TextView tvMonthlyUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthlyUsage == null) {
        break missingId;
      }

      id = R.id.tvPlanInfo;
      TextView tvPlanInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanInfo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a LinearLayout.
      return new ActivityUsageBinding((LinearLayout) rootView, progressDaily, progressMonthly,
          toolbar, tvDailyUsage, tvMonthlyUsage, tvPlanInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
