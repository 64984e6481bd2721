/*
 * Gives typed access to the views of the compare-translate layout: the two inflate overloads build
 * R.layout.activity_compare_translate and pass the root to bind, which resolves five required
 * children and stores them. An instance exists only once every lookup succeeds, so its public
 * fields are never null. The root view is kept as a LinearLayout and returned by getRoot.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.jalnorix.app.R;

public final class ActivityCompareTranslateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCompare;

  @NonNull
  public final TextInputEditText etSourceText;

  /**
   * Material linear progress indicator from the layout, distinct from the RecyclerView of results
   * below.
   */
  @NonNull
  public final LinearProgressIndicator progressCompare;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityCompareTranslateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCompare, @NonNull TextInputEditText etSourceText,
      @NonNull LinearProgressIndicator progressCompare, @NonNull RecyclerView rvResults,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCompare = btnCompare;
    this.etSourceText = etSourceText;
    this.progressCompare = progressCompare;
    this.rvResults = rvResults;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompareTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout parameters and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompareTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the inflated layout itself; adding it to the parent
    // is left to the attachToParent check.
    View root = inflater.inflate(R.layout.activity_compare_translate, parent, false);
    // A true flag with a null parent fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompareTranslateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the constructor and reaches the throw, with id
    // still set to the view whose lookup returned null.
    missingId: {
      id = R.id.btnCompare;
      MaterialButton btnCompare = ViewBindings.findChildViewById(rootView, id);
      if (btnCompare == null) {
        break missingId;
      }

      id = R.id.etSourceText;
      TextInputEditText etSourceText = ViewBindings.findChildViewById(rootView, id);
      if (etSourceText == null) {
        break missingId;
      }

      id = R.id.progressCompare;
      LinearProgressIndicator progressCompare = ViewBindings.findChildViewById(rootView, id);
      if (progressCompare == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new ActivityCompareTranslateBinding((LinearLayout) rootView, btnCompare, etSourceText,
          progressCompare, rvResults, toolbar);
    }
    // getResourceName turns the numeric id into its readable resource name, for example one ending
    // in id/rvResults when only the results list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
