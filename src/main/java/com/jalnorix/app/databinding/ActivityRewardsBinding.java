/*
 * Exposes the views of the activity_rewards layout, whose root is a LinearLayout, as seven typed
 * fields. These include a scrolling content area with overview and task containers, a progress
 * bar, a status text and a retry button. Inflation goes through bind, which resolves every view by
 * ID before constructing the object. A single missing ID aborts binding with a
 * NullPointerException naming that ID.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

public final class ActivityRewardsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRetry;

  /**
   * A ScrollView nested under the root, distinct from the root itself; both it and the two
   * containers are looked up separately by ID.
   */
  @NonNull
  public final ScrollView content;

  @NonNull
  public final LinearLayout overviewContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout tasksContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvStatus;

  private ActivityRewardsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnRetry,
      @NonNull ScrollView content, @NonNull LinearLayout overviewContainer,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout tasksContainer,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.content = content;
    this.overviewContainer = overviewContainer;
    this.progressBar = progressBar;
    this.tasksContainer = tasksContainer;
    this.toolbar = toolbar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRewardsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the root carries no container layout parameters
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRewardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the explicit addView below instead of the inflater's own flag,
    // so parent must be non-null whenever it is true.
    View root = inflater.inflate(R.layout.activity_rewards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRewardsBinding bind(@NonNull View rootView) {
    // Looks up every required view in order; the first one missing is reported by its ID.
    int id;
    // Breaking out of this block bypasses the return. Control then falls to the throw with id
    // still set to the ID whose lookup just failed.
    missingId: {
      // Lookups run alphabetically from btnRetry to tvStatus. If both progressBar and tvStatus
      // were absent, only progressBar would appear in the message.
      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.content;
      ScrollView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.overviewContainer;
      LinearLayout overviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (overviewContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tasksContainer;
      LinearLayout tasksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tasksContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityRewardsBinding((LinearLayout) rootView, btnRetry, content,
          overviewContainer, progressBar, tasksContainer, toolbar, tvStatus);
    }
    // The full resource name, such as package:id/entry, is used instead of the raw integer so the
    // message identifies the view directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
