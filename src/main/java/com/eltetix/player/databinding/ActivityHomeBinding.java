/*
 * Holds typed references to every view with an id in the activity_home layout, so callers reach
 * them without repeated lookups. Both inflate methods expand R.layout.activity_home and pass the
 * layout's root to bind. bind looks up each id beneath that root in a fixed order and stops at the
 * first one it cannot find; otherwise it hands all of them to the private constructor. Because the
 * constructor runs only after every lookup succeeds, no field of a built instance is ever null.
 * The root is read through getRoot, and the other views through the public final fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;
import com.eltetix.player.ui.NavBar;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout. getRoot exposes it and meets the ViewBinding contract
   * with a narrower return type than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnAccount;

  @NonNull
  public final ImageView btnCast;

  @NonNull
  public final TextView btnCredit;

  @NonNull
  public final ImageView btnInfo;

  @NonNull
  public final ImageView btnMirror;

  @NonNull
  public final ImageView btnRefresh;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final LinearLayout cardSub;

  @NonNull
  public final LinearLayout footerCol;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView logoCreditEnd;

  @NonNull
  public final ImageView logoCreditStart;

  /**
   * Typed as the app's own NavBar class, so the view with this id must be a NavBar or a subclass.
   * Any other class makes the assignment in bind fail with ClassCastException rather than return
   * null.
   */
  @NonNull
  public final NavBar navBar;

  @NonNull
  public final LinearLayout rowCredit;

  @NonNull
  public final RecyclerView rvHome;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvDuaAll;

  @NonNull
  public final TextView tvFooterLine;

  @NonNull
  public final TextView tvSub;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnAccount,
      @NonNull ImageView btnCast, @NonNull TextView btnCredit, @NonNull ImageView btnInfo,
      @NonNull ImageView btnMirror, @NonNull ImageView btnRefresh, @NonNull ImageView btnSettings,
      @NonNull LinearLayout cardSub, @NonNull LinearLayout footerCol, @NonNull ImageView imgLogo,
      @NonNull ImageView logoCreditEnd, @NonNull ImageView logoCreditStart, @NonNull NavBar navBar,
      @NonNull LinearLayout rowCredit, @NonNull RecyclerView rvHome, @NonNull TextView tvAccount,
      @NonNull TextView tvClock, @NonNull TextView tvDuaAll, @NonNull TextView tvFooterLine,
      @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.btnAccount = btnAccount;
    this.btnCast = btnCast;
    this.btnCredit = btnCredit;
    this.btnInfo = btnInfo;
    this.btnMirror = btnMirror;
    this.btnRefresh = btnRefresh;
    this.btnSettings = btnSettings;
    this.cardSub = cardSub;
    this.footerCol = footerCol;
    this.imgLogo = imgLogo;
    this.logoCreditEnd = logoCreditEnd;
    this.logoCreditStart = logoCreditStart;
    this.navBar = navBar;
    this.rowCredit = rowCredit;
    this.rvHome = rvHome;
    this.tvAccount = tvAccount;
    this.tvClock = tvClock;
    this.tvDuaAll = tvDuaAll;
    this.tvFooterLine = tvFooterLine;
    this.tvSub = tvSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams from a parent, so they
    // take effect only once the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as attachToRoot, so inflate returns the layout's own root rather than
    // the parent. A non-null parent here only supplies LayoutParams, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call throws NullPointerException. The
      // one-argument inflate never takes this branch.
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view still throws even though the root has already
    // been added to the parent.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the activity_home ids, not only one inflated by this
   * class. The root itself must be a LinearLayout because of the cast below.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so that on a break, id still names the view
      // that was not found.
      id = R.id.btnAccount;
      ImageView btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      id = R.id.btnCast;
      ImageView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btnCredit;
      TextView btnCredit = ViewBindings.findChildViewById(rootView, id);
      if (btnCredit == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      ImageView btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      ImageView btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cardSub;
      LinearLayout cardSub = ViewBindings.findChildViewById(rootView, id);
      if (cardSub == null) {
        break missingId;
      }

      id = R.id.footerCol;
      LinearLayout footerCol = ViewBindings.findChildViewById(rootView, id);
      if (footerCol == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.logoCreditEnd;
      ImageView logoCreditEnd = ViewBindings.findChildViewById(rootView, id);
      if (logoCreditEnd == null) {
        break missingId;
      }

      id = R.id.logoCreditStart;
      ImageView logoCreditStart = ViewBindings.findChildViewById(rootView, id);
      if (logoCreditStart == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.rowCredit;
      LinearLayout rowCredit = ViewBindings.findChildViewById(rootView, id);
      if (rowCredit == null) {
        break missingId;
      }

      id = R.id.rvHome;
      RecyclerView rvHome = ViewBindings.findChildViewById(rootView, id);
      if (rvHome == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvDuaAll;
      TextView tvDuaAll = ViewBindings.findChildViewById(rootView, id);
      if (tvDuaAll == null) {
        break missingId;
      }

      id = R.id.tvFooterLine;
      TextView tvFooterLine = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterLine == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new ActivityHomeBinding((LinearLayout) rootView, btnAccount, btnCast, btnCredit,
          btnInfo, btnMirror, btnRefresh, btnSettings, cardSub, footerCol, imgLogo, logoCreditEnd,
          logoCreditStart, navBar, rowCredit, rvHome, tvAccount, tvClock, tvDuaAll, tvFooterLine,
          tvSub);
    }
    // Reached only through a break. getResourceName returns the full package:type/entry name. If
    // both btnInfo and tvSub were absent, the message would end in id/btnInfo, because btnInfo
    // comes earlier in the lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches this, so it reaches whoever called bind or inflate. The layout and this
    // class must list the same ids.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
