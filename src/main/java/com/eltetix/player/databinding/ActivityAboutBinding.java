/*
 * Binds the about screen's layout to typed fields, so callers reach its back text, logo, app,
 * note, owner, phone and version texts and the card without repeated ID lookups. Callers either
 * use inflate, which builds the view tree and hands its root to bind, or call bind on a tree they
 * already hold. bind checks every required child before the private constructor runs, so every
 * public field of a returned instance is non-null. The root must be a LinearLayout, because bind
 * casts it.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout cardWhats;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvApp;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvOwner;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvVersion;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout cardWhats, @NonNull ImageView ivLogo, @NonNull TextView tvApp,
      @NonNull TextView tvNote, @NonNull TextView tvOwner, @NonNull TextView tvPhone,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.cardWhats = cardWhats;
    this.ivLogo = ivLogo;
    this.tvApp = tvApp;
    this.tvNote = tvNote;
    this.tvOwner = tvOwner;
    this.tvPhone = tvPhone;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree: there is no parent to take layout params from, and no attachment is
    // tried.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own root rather than the parent.
    // The parent is still given so that the root's layout params are built for that container.
    // Attachment happens by hand below.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup leaves this block with id still holding the ID it tried. For example, if
    // btnBack is found but cardWhats is not, control exits with id equal to R.id.cardWhats, the
    // later views are never searched, and the message names cardWhats.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cardWhats;
      LinearLayout cardWhats = ViewBindings.findChildViewById(rootView, id);
      if (cardWhats == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tvApp;
      TextView tvApp = ViewBindings.findChildViewById(rootView, id);
      if (tvApp == null) {
        break missingId;
      }

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tvOwner;
      TextView tvOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvOwner == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of any other type throws
      // ClassCastException here, not the missing-view error.
      return new ActivityAboutBinding((LinearLayout) rootView, btnBack, cardWhats, ivLogo, tvApp,
          tvNote, tvOwner, tvPhone, tvVersion);
    }
    // Turns the numeric ID back into its full resource name, so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
