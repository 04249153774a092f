/*
 * Binds the detail screen's layout to typed fields. These cover a bottom bar, an episode box, the
 * back, cast, download, favourite, mirror, play and share controls, backdrop and poster images,
 * info, plot, cast, season and trailer sections, two lists, a scroll view and text fields. inflate
 * builds the tree and passes its root to bind. bind looks each child up in a fixed order and calls
 * the private constructor only when all are found, so no public field is ever null. The root view
 * is held twice: privately as rootView and publicly as root. Both are the same LinearLayout.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ActivityDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout barBottom;

  @NonNull
  public final LinearLayout boxEpisodes;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCast;

  /**
   * btnDownload and btnPlay are TextViews, while the other controls are ImageViews. The type asked
   * for at each lookup must match the layout's view class, or the assignment throws
   * ClassCastException.
   */
  @NonNull
  public final TextView btnDownload;

  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final ImageView btnMirror;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final ImageView btnShare;

  @NonNull
  public final ImageView imgBackdrop;

  @NonNull
  public final ImageView imgPoster;

  @NonNull
  public final LinearLayout llCast;

  @NonNull
  public final LinearLayout llInfo;

  @NonNull
  public final LinearLayout llInfoRows;

  @NonNull
  public final LinearLayout llPlot;

  @NonNull
  public final LinearLayout llSeasonChips;

  @NonNull
  public final LinearLayout llSeasons;

  @NonNull
  public final LinearLayout llTrailer;

  /**
   * Unlike the other fields, this one is not found by ID: bind fills it by casting the root. So
   * the missing-view error can never name it.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvCast;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final ScrollView scrollDetail;

  @NonNull
  public final TextView tvGenres;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvMore;

  @NonNull
  public final TextView tvPlot;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout barBottom,
      @NonNull LinearLayout boxEpisodes, @NonNull ImageView btnBack, @NonNull ImageView btnCast,
      @NonNull TextView btnDownload, @NonNull ImageView btnFav, @NonNull ImageView btnMirror,
      @NonNull TextView btnPlay, @NonNull ImageView btnShare, @NonNull ImageView imgBackdrop,
      @NonNull ImageView imgPoster, @NonNull LinearLayout llCast, @NonNull LinearLayout llInfo,
      @NonNull LinearLayout llInfoRows, @NonNull LinearLayout llPlot,
      @NonNull LinearLayout llSeasonChips, @NonNull LinearLayout llSeasons,
      @NonNull LinearLayout llTrailer, @NonNull LinearLayout root, @NonNull RecyclerView rvCast,
      @NonNull RecyclerView rvEpisodes, @NonNull ScrollView scrollDetail,
      @NonNull TextView tvGenres, @NonNull TextView tvMeta, @NonNull TextView tvMore,
      @NonNull TextView tvPlot, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.barBottom = barBottom;
    this.boxEpisodes = boxEpisodes;
    this.btnBack = btnBack;
    this.btnCast = btnCast;
    this.btnDownload = btnDownload;
    this.btnFav = btnFav;
    this.btnMirror = btnMirror;
    this.btnPlay = btnPlay;
    this.btnShare = btnShare;
    this.imgBackdrop = imgBackdrop;
    this.imgPoster = imgPoster;
    this.llCast = llCast;
    this.llInfo = llInfo;
    this.llInfoRows = llInfoRows;
    this.llPlot = llPlot;
    this.llSeasonChips = llSeasonChips;
    this.llSeasons = llSeasons;
    this.llTrailer = llTrailer;
    // Receives the same reference as rootView, so callers can reach the root through either
    // getRoot or this field.
    this.root = root;
    this.rvCast = rvCast;
    this.rvEpisodes = rvEpisodes;
    this.scrollDetail = scrollDetail;
    this.tvGenres = tvGenres;
    this.tvMeta = tvMeta;
    this.tvMore = tvMore;
    this.tvPlot = tvPlot;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree, with no parent for layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This local root is only the inflated tree, not the field of the same name. Passing false
    // returns the layout root itself, and attachment is done by hand below.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out with id holding the ID that failed. For example, if the first
    // eleven views are found but llCast is not, id equals R.id.llCast when the block exits, and
    // none of the later views are searched.
    missingId: {
      id = R.id.barBottom;
      LinearLayout barBottom = ViewBindings.findChildViewById(rootView, id);
      if (barBottom == null) {
        break missingId;
      }

      id = R.id.boxEpisodes;
      LinearLayout boxEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (boxEpisodes == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCast;
      ImageView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      // The result is cast to TextView on assignment. If the view with this ID is another class,
      // ClassCastException is thrown rather than the missing-view message.
      TextView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      ImageView btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnShare;
      ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.imgBackdrop;
      ImageView imgBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (imgBackdrop == null) {
        break missingId;
      }

      id = R.id.imgPoster;
      ImageView imgPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgPoster == null) {
        break missingId;
      }

      id = R.id.llCast;
      LinearLayout llCast = ViewBindings.findChildViewById(rootView, id);
      if (llCast == null) {
        break missingId;
      }

      id = R.id.llInfo;
      LinearLayout llInfo = ViewBindings.findChildViewById(rootView, id);
      if (llInfo == null) {
        break missingId;
      }

      id = R.id.llInfoRows;
      LinearLayout llInfoRows = ViewBindings.findChildViewById(rootView, id);
      if (llInfoRows == null) {
        break missingId;
      }

      id = R.id.llPlot;
      LinearLayout llPlot = ViewBindings.findChildViewById(rootView, id);
      if (llPlot == null) {
        break missingId;
      }

      id = R.id.llSeasonChips;
      LinearLayout llSeasonChips = ViewBindings.findChildViewById(rootView, id);
      if (llSeasonChips == null) {
        break missingId;
      }

      id = R.id.llSeasons;
      LinearLayout llSeasons = ViewBindings.findChildViewById(rootView, id);
      if (llSeasons == null) {
        break missingId;
      }

      id = R.id.llTrailer;
      LinearLayout llTrailer = ViewBindings.findChildViewById(rootView, id);
      if (llTrailer == null) {
        break missingId;
      }

      // This cast runs partway through the lookups, before rvCast is searched. A root that is not
      // a LinearLayout therefore throws ClassCastException here, ahead of any missing-view error
      // for rvCast or the views after it.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rvCast;
      // Both lists are looked up like any other child. Nothing here sets an adapter or a layout
      // manager on them.
      RecyclerView rvCast = ViewBindings.findChildViewById(rootView, id);
      if (rvCast == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.scrollDetail;
      // scrollDetail is searched for under rootView like every other view. bind does not check
      // which views sit inside it.
      ScrollView scrollDetail = ViewBindings.findChildViewById(rootView, id);
      if (scrollDetail == null) {
        break missingId;
      }

      id = R.id.tvGenres;
      TextView tvGenres = ViewBindings.findChildViewById(rootView, id);
      if (tvGenres == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvMore;
      TextView tvMore = ViewBindings.findChildViewById(rootView, id);
      if (tvMore == null) {
        break missingId;
      }

      id = R.id.tvPlot;
      TextView tvPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvPlot == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Passes the cast rootView and root, which are one object, so the constructor fills both
      // fields from the same reference.
      return new ActivityDetailBinding((LinearLayout) rootView, barBottom, boxEpisodes, btnBack,
          btnCast, btnDownload, btnFav, btnMirror, btnPlay, btnShare, imgBackdrop, imgPoster,
          llCast, llInfo, llInfoRows, llPlot, llSeasonChips, llSeasons, llTrailer, root, rvCast,
          rvEpisodes, scrollDetail, tvGenres, tvMeta, tvMore, tvPlot, tvTitle);
    }
    // Turns the failing numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
