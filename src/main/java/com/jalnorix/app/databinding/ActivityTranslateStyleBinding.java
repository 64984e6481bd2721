/*
 * Binds the translation style screen: a LinearLayout root holding a color field, font size and
 * opacity sliders, a theme spinner, an auto translate switch, a toolbar and a preview text.
 * inflate builds the layout and passes its root to bind. bind looks up each of the seven views by
 * ID and hands them to the private constructor. A binding is either complete or never made,
 * because bind throws on the first absent view, and its final fields keep the same views for its
 * lifetime.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.jalnorix.app.R;

public final class ActivityTranslateStyleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etColor;

  @NonNull
  public final Slider sliderFontSize;

  @NonNull
  public final Slider sliderOpacity;

  @NonNull
  public final Spinner spinnerTheme;

  @NonNull
  public final SwitchMaterial switchAutoTranslate;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvPreview;

  /**
   * Callers cannot build one directly; bind is the only caller and passes only views it found.
   */
  private ActivityTranslateStyleBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etColor, @NonNull Slider sliderFontSize,
      @NonNull Slider sliderOpacity, @NonNull Spinner spinnerTheme,
      @NonNull SwitchMaterial switchAutoTranslate, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvPreview) {
    this.rootView = rootView;
    this.etColor = etColor;
    this.sliderFontSize = sliderFontSize;
    this.sliderOpacity = sliderOpacity;
    this.spinnerTheme = spinnerTheme;
    this.switchAutoTranslate = switchAutoTranslate;
    this.toolbar = toolbar;
    this.tvPreview = tvPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTranslateStyleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent; the caller has to attach the result's getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTranslateStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the layout's own root, and the parent serves only for
    // layout params. addView below throws NullPointerException if attachToParent is true while
    // parent is null.
    View root = inflater.inflate(R.layout.activity_translate_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTranslateStyleBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // Views are checked in the order etColor, sliderFontSize, sliderOpacity, spinnerTheme,
    // switchAutoTranslate, toolbar, tvPreview, so a layout lacking both sliders reports
    // sliderFontSize.
    missingId: {
      id = R.id.etColor;
      TextInputEditText etColor = ViewBindings.findChildViewById(rootView, id);
      if (etColor == null) {
        break missingId;
      }

      id = R.id.sliderFontSize;
      Slider sliderFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sliderFontSize == null) {
        break missingId;
      }

      id = R.id.sliderOpacity;
      Slider sliderOpacity = ViewBindings.findChildViewById(rootView, id);
      if (sliderOpacity == null) {
        break missingId;
      }

      id = R.id.spinnerTheme;
      Spinner spinnerTheme = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTheme == null) {
        break missingId;
      }

      id = R.id.switchAutoTranslate;
      SwitchMaterial switchAutoTranslate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoTranslate == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view; the root must be a LinearLayout for the
      // cast.
      return new ActivityTranslateStyleBinding((LinearLayout) rootView, etColor, sliderFontSize,
          sliderOpacity, spinnerTheme, switchAutoTranslate, toolbar, tvPreview);
    }
    // The resource name of the first missing ID goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
