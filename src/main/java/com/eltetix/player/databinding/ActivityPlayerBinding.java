/*
 * Binds the views of the activity_player layout to typed, non-null public fields, so the player
 * screen reaches each control without doing its own lookups. Callers either inflate the layout
 * through one of the two inflate overloads or pass an existing view tree to bind. Both paths end
 * in bind, which finds every required child by id and hands them all to the private constructor. A
 * missing view stops binding with a NullPointerException that names the first absent id, so a
 * returned instance always holds every view. The root field and getRoot return the same
 * FrameLayout that was inflated or passed in.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

/**
 * Holds one final reference per required view and serves the layout's top view through getRoot, so
 * an instance is fully populated from the moment bind returns it.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The view the binding was built from, returned by getRoot; it is the same object as the public
   * root field, cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageView btnAspect;

  @NonNull
  public final ImageView btnBack;

  /**
   * The skip controls are typed as TextView, not ImageView, so the layout must declare them as
   * TextView or a subclass; otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnBack10;

  @NonNull
  public final TextView btnBack30;

  @NonNull
  public final ImageView btnCast;

  @NonNull
  public final TextView btnCatchup;

  @NonNull
  public final ImageView btnChannels;

  @NonNull
  public final TextView btnClosePanel;

  @NonNull
  public final ImageView btnDl;

  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final TextView btnFwd10;

  @NonNull
  public final TextView btnFwd30;

  @NonNull
  public final ImageView btnMirror;

  @NonNull
  public final ImageView btnPip;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final ImageView btnQuality;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final ImageView btnRotate;

  @NonNull
  public final ImageView btnTracks;

  @NonNull
  public final LinearLayout cardInfo;

  @NonNull
  public final ImageView imgInfoPoster;

  @NonNull
  public final ImageView ivZapLogo;

  @NonNull
  public final LinearLayout llBadges;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final LinearLayout panelChannels;

  @NonNull
  public final ProgressBar pb;

  /**
   * A media3 PlayerView found by id like the other views; bind only locates it and attaches no
   * player to it.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * Never looked up by id: bind casts the bound view itself, so root == getRoot() for every
   * instance.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * Both RecyclerViews are only located here; no adapter or layout manager is set, which is left
   * to whoever uses the binding.
   */
  @NonNull
  public final RecyclerView rvOverCats;

  @NonNull
  public final RecyclerView rvOverChannels;

  @NonNull
  public final SeekBar seek;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvBarTitle;

  @NonNull
  public final TextView tvBubble;

  @NonNull
  public final TextView tvDlPct;

  @NonNull
  public final TextView tvDur;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvInfoPlot;

  @NonNull
  public final TextView tvInfoProgress;

  @NonNull
  public final TextView tvInfoSub;

  @NonNull
  public final TextView tvInfoTitle;

  @NonNull
  public final TextView tvPos;

  @NonNull
  public final TextView tvReconnect;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvZapName;

  @NonNull
  public final TextView tvZapSub;

  @NonNull
  public final LinearLayout zapBar;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after every
   * lookup has returned non-null.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ImageView btnAspect, @NonNull ImageView btnBack, @NonNull TextView btnBack10,
      @NonNull TextView btnBack30, @NonNull ImageView btnCast, @NonNull TextView btnCatchup,
      @NonNull ImageView btnChannels, @NonNull TextView btnClosePanel, @NonNull ImageView btnDl,
      @NonNull ImageView btnFav, @NonNull TextView btnFwd10, @NonNull TextView btnFwd30,
      @NonNull ImageView btnMirror, @NonNull ImageView btnPip, @NonNull ImageView btnPlayPause,
      @NonNull ImageView btnQuality, @NonNull TextView btnRetry, @NonNull ImageView btnRotate,
      @NonNull ImageView btnTracks, @NonNull LinearLayout cardInfo,
      @NonNull ImageView imgInfoPoster, @NonNull ImageView ivZapLogo,
      @NonNull LinearLayout llBadges, @NonNull LinearLayout llError,
      @NonNull LinearLayout panelChannels, @NonNull ProgressBar pb, @NonNull PlayerView playerView,
      @NonNull FrameLayout root, @NonNull RecyclerView rvOverCats,
      @NonNull RecyclerView rvOverChannels, @NonNull SeekBar seek, @NonNull LinearLayout topBar,
      @NonNull TextView tvBarTitle, @NonNull TextView tvBubble, @NonNull TextView tvDlPct,
      @NonNull TextView tvDur, @NonNull TextView tvError, @NonNull TextView tvInfoPlot,
      @NonNull TextView tvInfoProgress, @NonNull TextView tvInfoSub, @NonNull TextView tvInfoTitle,
      @NonNull TextView tvPos, @NonNull TextView tvReconnect, @NonNull TextView tvTitle,
      @NonNull TextView tvZapName, @NonNull TextView tvZapSub, @NonNull LinearLayout zapBar) {
    // Plain field stores with no checks; the non-null guarantee rests entirely on the lookups in
    // bind.
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAspect = btnAspect;
    this.btnBack = btnBack;
    this.btnBack10 = btnBack10;
    this.btnBack30 = btnBack30;
    this.btnCast = btnCast;
    this.btnCatchup = btnCatchup;
    this.btnChannels = btnChannels;
    this.btnClosePanel = btnClosePanel;
    this.btnDl = btnDl;
    this.btnFav = btnFav;
    this.btnFwd10 = btnFwd10;
    this.btnFwd30 = btnFwd30;
    this.btnMirror = btnMirror;
    this.btnPip = btnPip;
    this.btnPlayPause = btnPlayPause;
    this.btnQuality = btnQuality;
    this.btnRetry = btnRetry;
    this.btnRotate = btnRotate;
    this.btnTracks = btnTracks;
    this.cardInfo = cardInfo;
    this.imgInfoPoster = imgInfoPoster;
    this.ivZapLogo = ivZapLogo;
    this.llBadges = llBadges;
    this.llError = llError;
    this.panelChannels = panelChannels;
    this.pb = pb;
    this.playerView = playerView;
    this.root = root;
    this.rvOverCats = rvOverCats;
    this.rvOverChannels = rvOverChannels;
    this.seek = seek;
    this.topBar = topBar;
    this.tvBarTitle = tvBarTitle;
    this.tvBubble = tvBubble;
    this.tvDlPct = tvDlPct;
    this.tvDur = tvDur;
    this.tvError = tvError;
    this.tvInfoPlot = tvInfoPlot;
    this.tvInfoProgress = tvInfoProgress;
    this.tvInfoSub = tvInfoSub;
    this.tvInfoTitle = tvInfoTitle;
    this.tvPos = tvPos;
    this.tvReconnect = tvReconnect;
    this.tvTitle = tvTitle;
    this.tvZapName = tvZapName;
    this.tvZapSub = tvZapSub;
    this.zapBar = zapBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout given to bind, which after a one-argument inflate has no parent
    // until the caller adds it, for example with setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the inflated tree gets no layout params
    // from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the inflater returns the layout's own top view
    // rather than the parent; with true it would return the parent, and bind would search and cast
    // the wrong view.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly; a null parent is used only when attachToParent is false.
    if (attachToParent) {
      // Attaching happens before bind, so views are still found when the layout ends up inside the
      // parent; a missing view throws after the tree is already added.
      parent.addView(root);
    }
    // Inflation and lookup are kept apart so that callers holding an already inflated view can
    // call bind directly.
    return bind(root);
  }

  /**
   * Looks up each required view in a fixed order that follows the field names alphabetically. It
   * either returns a complete binding or throws, and never returns a partly filled one.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code below, skipping the
    // constructor, with id still holding the id that failed.
    missingId: {
      // Each id is stored before its lookup, so on a break id names the view that was just found
      // missing rather than the last one found.
      id = R.id.bottomBar;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment;
      // a view of an unrelated class with this id throws ClassCastException instead of returning
      // null.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAspect;
      ImageView btnAspect = ViewBindings.findChildViewById(rootView, id);
      if (btnAspect == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBack10;
      TextView btnBack10 = ViewBindings.findChildViewById(rootView, id);
      if (btnBack10 == null) {
        break missingId;
      }

      id = R.id.btnBack30;
      TextView btnBack30 = ViewBindings.findChildViewById(rootView, id);
      if (btnBack30 == null) {
        break missingId;
      }

      id = R.id.btnCast;
      ImageView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btnCatchup;
      TextView btnCatchup = ViewBindings.findChildViewById(rootView, id);
      if (btnCatchup == null) {
        break missingId;
      }

      id = R.id.btnChannels;
      ImageView btnChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnChannels == null) {
        break missingId;
      }

      id = R.id.btnClosePanel;
      TextView btnClosePanel = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePanel == null) {
        break missingId;
      }

      id = R.id.btnDl;
      ImageView btnDl = ViewBindings.findChildViewById(rootView, id);
      if (btnDl == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnFwd10;
      TextView btnFwd10 = ViewBindings.findChildViewById(rootView, id);
      if (btnFwd10 == null) {
        break missingId;
      }

      id = R.id.btnFwd30;
      TextView btnFwd30 = ViewBindings.findChildViewById(rootView, id);
      if (btnFwd30 == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      ImageView btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnPip;
      ImageView btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      ImageView btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnRotate;
      ImageView btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.btnTracks;
      ImageView btnTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnTracks == null) {
        break missingId;
      }

      id = R.id.cardInfo;
      LinearLayout cardInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardInfo == null) {
        break missingId;
      }

      id = R.id.imgInfoPoster;
      ImageView imgInfoPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgInfoPoster == null) {
        break missingId;
      }

      id = R.id.ivZapLogo;
      ImageView ivZapLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivZapLogo == null) {
        break missingId;
      }

      id = R.id.llBadges;
      LinearLayout llBadges = ViewBindings.findChildViewById(rootView, id);
      if (llBadges == null) {
        break missingId;
      }

      id = R.id.llError;
      LinearLayout llError = ViewBindings.findChildViewById(rootView, id);
      if (llError == null) {
        break missingId;
      }

      id = R.id.panelChannels;
      LinearLayout panelChannels = ViewBindings.findChildViewById(rootView, id);
      if (panelChannels == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // rootView must itself be a FrameLayout; any other view type throws ClassCastException here,
      // after all the earlier lookups have already passed.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.rvOverCats;
      RecyclerView rvOverCats = ViewBindings.findChildViewById(rootView, id);
      if (rvOverCats == null) {
        break missingId;
      }

      id = R.id.rvOverChannels;
      RecyclerView rvOverChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvOverChannels == null) {
        break missingId;
      }

      id = R.id.seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, id);
      if (seek == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvBarTitle;
      TextView tvBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBarTitle == null) {
        break missingId;
      }

      id = R.id.tvBubble;
      TextView tvBubble = ViewBindings.findChildViewById(rootView, id);
      if (tvBubble == null) {
        break missingId;
      }

      id = R.id.tvDlPct;
      TextView tvDlPct = ViewBindings.findChildViewById(rootView, id);
      if (tvDlPct == null) {
        break missingId;
      }

      id = R.id.tvDur;
      TextView tvDur = ViewBindings.findChildViewById(rootView, id);
      if (tvDur == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvInfoPlot;
      TextView tvInfoPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoPlot == null) {
        break missingId;
      }

      id = R.id.tvInfoProgress;
      TextView tvInfoProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoProgress == null) {
        break missingId;
      }

      id = R.id.tvInfoSub;
      TextView tvInfoSub = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoSub == null) {
        break missingId;
      }

      id = R.id.tvInfoTitle;
      TextView tvInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoTitle == null) {
        break missingId;
      }

      id = R.id.tvPos;
      TextView tvPos = ViewBindings.findChildViewById(rootView, id);
      if (tvPos == null) {
        break missingId;
      }

      id = R.id.tvReconnect;
      TextView tvReconnect = ViewBindings.findChildViewById(rootView, id);
      if (tvReconnect == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvZapName;
      TextView tvZapName = ViewBindings.findChildViewById(rootView, id);
      if (tvZapName == null) {
        break missingId;
      }

      id = R.id.tvZapSub;
      TextView tvZapSub = ViewBindings.findChildViewById(rootView, id);
      if (tvZapSub == null) {
        break missingId;
      }

      id = R.id.zapBar;
      LinearLayout zapBar = ViewBindings.findChildViewById(rootView, id);
      if (zapBar == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView is cast again for the private rootView
      // field, giving root and rootView the same object.
      return new ActivityPlayerBinding((FrameLayout) rootView, bottomBar, btnAspect, btnBack,
          btnBack10, btnBack30, btnCast, btnCatchup, btnChannels, btnClosePanel, btnDl, btnFav,
          btnFwd10, btnFwd30, btnMirror, btnPip, btnPlayPause, btnQuality, btnRetry, btnRotate,
          btnTracks, cardInfo, imgInfoPoster, ivZapLogo, llBadges, llError, panelChannels, pb,
          playerView, root, rvOverCats, rvOverChannels, seek, topBar, tvBarTitle, tvBubble, tvDlPct,
          tvDur, tvError, tvInfoPlot, tvInfoProgress, tvInfoSub, tvInfoTitle, tvPos, tvReconnect,
          tvTitle, tvZapName, tvZapSub, zapBar);
    }
    // Only the first missing id is reported: if both btnCast and tvPos were absent, the lookup
    // order stops at btnCast, and its full resource name, including package and type, goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Concatenates the fixed prefix with the resource name; the exception carries no list of other
    // missing views, so fixing one id may reveal the next on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
