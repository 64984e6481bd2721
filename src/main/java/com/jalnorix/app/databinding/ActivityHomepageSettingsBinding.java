package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.jalnorix.app.R;

/**
 * View holder for activity_homepage_settings; btnGoBack, rowLargeIcons and switchLargeIcons
 * are all required.
 */
public final class ActivityHomepageSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnGoBack;

  @NonNull
  public final LinearLayout rowLargeIcons;

  @NonNull
  public final MaterialSwitch switchLargeIcons;

  private ActivityHomepageSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnGoBack, @NonNull LinearLayout rowLargeIcons,
      @NonNull MaterialSwitch switchLargeIcons) {
    this.rootView = rootView;
    this.btnGoBack = btnGoBack;
    this.rowLargeIcons = rowLargeIcons;
    this.switchLargeIcons = switchLargeIcons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomepageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomepageSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind always receives the layout root itself, not parent.
    View root = inflater.inflate(R.layout.activity_homepage_settings, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomepageSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On the first null lookup, id still names that view, so the message reports it and no later
    // lookups run.
    missingId: {
      // The switch sits inside rowLargeIcons, but both are looked up from the root.
      id = R.id.btnGoBack;
      ImageButton btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }

      id = R.id.rowLargeIcons;
      LinearLayout rowLargeIcons = ViewBindings.findChildViewById(rootView, id);
      if (rowLargeIcons == null) {
        break missingId;
      }

      id = R.id.switchLargeIcons;
      MaterialSwitch switchLargeIcons = ViewBindings.findChildViewById(rootView, id);
      if (switchLargeIcons == null) {
        break missingId;
      }

      // Any root other than a LinearLayout makes this cast throw ClassCastException.
      return new ActivityHomepageSettingsBinding((LinearLayout) rootView, btnGoBack, rowLargeIcons,
          switchLargeIcons);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
