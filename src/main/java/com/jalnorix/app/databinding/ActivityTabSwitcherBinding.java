/*
 * Binds the tab switcher layout. inflate builds the tree and hands its root to bind, which finds
 * the two buttons, the RecyclerView grid and the count text by ID and stores them in final fields.
 * bind returns a complete instance or throws, so callers never see a partly filled binding.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnorix.app.R;

public final class ActivityTabSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnNewTab;

  @NonNull
  public final RecyclerView tabGrid;

  @NonNull
  public final TextView tvTabCount;

  private ActivityTabSwitcherBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ImageButton btnNewTab, @NonNull RecyclerView tabGrid,
      @NonNull TextView tvTabCount) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnNewTab = btnNewTab;
    this.tabGrid = tabGrid;
    this.tvTabCount = tvTabCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout's root, not the parent; the parent only
    // lends layout params. When attachToParent is true the parent must be non-null, since addView
    // is called on it directly.
    View root = inflater.inflate(R.layout.activity_tab_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabSwitcherBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // If several views are absent, the message names the one checked first, in the order btnClose,
    // btnNewTab, tabGrid, tvTabCount.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnNewTab;
      ImageButton btnNewTab = ViewBindings.findChildViewById(rootView, id);
      if (btnNewTab == null) {
        break missingId;
      }

      id = R.id.tabGrid;
      RecyclerView tabGrid = ViewBindings.findChildViewById(rootView, id);
      if (tabGrid == null) {
        break missingId;
      }

      id = R.id.tvTabCount;
      TextView tvTabCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTabCount == null) {
        break missingId;
      }

      return new ActivityTabSwitcherBinding((LinearLayout) rootView, btnClose, btnNewTab, tabGrid,
          tvTabCount);
    }
    // getResourceName gives the readable name for the ID left in id by the break, and that name
    // goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
