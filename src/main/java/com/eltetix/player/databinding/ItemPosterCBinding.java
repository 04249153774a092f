/*
 * Binds one poster cell of the grid: the poster box with its image, rating, favourite star and
 * downloaded mark, the download overlay (scrim, progress bar, percent and state texts) and the
 * name. inflate builds the tree and hands its root to bind. bind checks each child in a fixed
 * order and constructs the binding only when all are found, so no public field is null. The root
 * must be a LinearLayout, because bind casts it.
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

public final class ItemPosterCBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout boxPoster;

  @NonNull
  public final TextView dlPct;

  @NonNull
  public final ProgressBar dlProg;

  @NonNull
  public final View dlScrim;

  @NonNull
  public final TextView dlState;

  @NonNull
  public final ImageView imgDl;

  @NonNull
  public final ImageView imgFav;

  @NonNull
  public final ImageView imgPoster;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRating;

  private ItemPosterCBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout boxPoster,
      @NonNull TextView dlPct, @NonNull ProgressBar dlProg, @NonNull View dlScrim,
      @NonNull TextView dlState, @NonNull ImageView imgDl, @NonNull ImageView imgFav,
      @NonNull ImageView imgPoster, @NonNull TextView tvName, @NonNull TextView tvRating) {
    this.rootView = rootView;
    this.boxPoster = boxPoster;
    this.dlPct = dlPct;
    this.dlProg = dlProg;
    this.dlScrim = dlScrim;
    this.dlState = dlState;
    this.imgDl = imgDl;
    this.imgFav = imgFav;
    this.imgPoster = imgPoster;
    this.tvName = tvName;
    this.tvRating = tvRating;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterCBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterCBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_poster_c, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterCBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search, so the message
    // names only that view.
    missingId: {
      id = R.id.boxPoster;
      // The result is cast to FrameLayout on assignment. A view with this ID of another class
      // throws ClassCastException instead of reaching the missing-view message.
      FrameLayout boxPoster = ViewBindings.findChildViewById(rootView, id);
      if (boxPoster == null) {
        break missingId;
      }

      id = R.id.dlPct;
      TextView dlPct = ViewBindings.findChildViewById(rootView, id);
      if (dlPct == null) {
        break missingId;
      }

      id = R.id.dlProg;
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

      id = R.id.imgDl;
      ImageView imgDl = ViewBindings.findChildViewById(rootView, id);
      if (imgDl == null) {
        break missingId;
      }

      id = R.id.imgFav;
      ImageView imgFav = ViewBindings.findChildViewById(rootView, id);
      if (imgFav == null) {
        break missingId;
      }

      id = R.id.imgPoster;
      ImageView imgPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgPoster == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ItemPosterCBinding((LinearLayout) rootView, boxPoster, dlPct, dlProg, dlScrim,
          dlState, imgDl, imgFav, imgPoster, tvName, tvRating);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
