/*
 * Binds one season-episode row: the episode card box, the still image with its play button and
 * download overlay (scrim, progress bar, percent and state texts), the download text, and the
 * title, meta and watched texts. inflate builds the tree and passes its root to bind, which looks
 * each child up in a fixed order and calls the private constructor only when all are found, so no
 * public field is null. The root must be a FrameLayout, because bind casts it.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ItemEpisodeCBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnDl;

  @NonNull
  public final ImageView btnPlayEp;

  @NonNull
  public final TextView dlPct;

  @NonNull
  public final ProgressBar dlProg;

  @NonNull
  public final View dlScrim;

  @NonNull
  public final TextView dlState;

  @NonNull
  public final LinearLayout epBox;

  @NonNull
  public final ImageView imgStill;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWatched;

  private ItemEpisodeCBinding(@NonNull FrameLayout rootView, @NonNull TextView btnDl,
      @NonNull ImageView btnPlayEp, @NonNull TextView dlPct, @NonNull ProgressBar dlProg,
      @NonNull View dlScrim, @NonNull TextView dlState, @NonNull LinearLayout epBox,
      @NonNull ImageView imgStill, @NonNull TextView tvMeta, @NonNull TextView tvTitle,
      @NonNull TextView tvWatched) {
    this.rootView = rootView;
    this.btnDl = btnDl;
    this.btnPlayEp = btnPlayEp;
    this.dlPct = dlPct;
    this.dlProg = dlProg;
    this.dlScrim = dlScrim;
    this.dlState = dlState;
    this.epBox = epBox;
    this.imgStill = imgStill;
    this.tvMeta = tvMeta;
    this.tvTitle = tvTitle;
    this.tvWatched = tvWatched;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeCBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeCBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_episode_c, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeCBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search, so the message
    // names only that view.
    missingId: {
      id = R.id.btnDl;
      TextView btnDl = ViewBindings.findChildViewById(rootView, id);
      if (btnDl == null) {
        break missingId;
      }

      id = R.id.btnPlayEp;
      ImageView btnPlayEp = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayEp == null) {
        break missingId;
      }

      id = R.id.dlPct;
      TextView dlPct = ViewBindings.findChildViewById(rootView, id);
      if (dlPct == null) {
        break missingId;
      }

      id = R.id.dlProg;
      // The result is cast to ProgressBar on assignment. A view with this ID of another class
      // throws ClassCastException instead of reaching the missing-view message.
      ProgressBar dlProg = ViewBindings.findChildViewById(rootView, id);
      if (dlProg == null) {
        break missingId;
      }

      id = R.id.dlScrim;
      View dlScrim = ViewBindings.findChildViewById(rootView, id);
      if (dlScrim == null) {
        break missingId;
      }

      id = R.id.dlState;
      TextView dlState = ViewBindings.findChildViewById(rootView, id);
      if (dlState == null) {
        break missingId;
      }

      id = R.id.epBox;
      LinearLayout epBox = ViewBindings.findChildViewById(rootView, id);
      if (epBox == null) {
        break missingId;
      }

      id = R.id.imgStill;
      ImageView imgStill = ViewBindings.findChildViewById(rootView, id);
      if (imgStill == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWatched;
      TextView tvWatched = ViewBindings.findChildViewById(rootView, id);
      if (tvWatched == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a FrameLayout.
      return new ItemEpisodeCBinding((FrameLayout) rootView, btnDl, btnPlayEp, dlPct, dlProg,
          dlScrim, dlState, epBox, imgStill, tvMeta, tvTitle, tvWatched);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
