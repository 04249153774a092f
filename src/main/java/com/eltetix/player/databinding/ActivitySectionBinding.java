/*
 * Binds the section screen's layout to typed fields. These cover the header actions (account,
 * cast, mirror, refresh and settings), the category rail with its list and search field, the phone
 * bar with its own search field and categories button, the favourites segment row, the grid and
 * channel lists, the empty state with its retry text, the preview pane with its box and
 * PlayerView, the app's NavBar and the title, count, sort and section texts. inflate builds the
 * tree and passes its root to bind, which looks each child up in a fixed order and calls the
 * private constructor only when all are found, so no public field is ever null. The root must be a
 * LinearLayout, because bind casts it.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;
import com.eltetix.player.ui.NavBar;

public final class ActivitySectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout boxPreview;

  @NonNull
  public final TextView btnAccount;

  @NonNull
  public final TextView btnCast;

  @NonNull
  public final TextView btnCats;

  @NonNull
  public final TextView btnMirror;

  @NonNull
  public final ImageView btnRefresh;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final TextView btnSettings;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final EditText etSearchPhone;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final NavBar navBar;

  @NonNull
  public final LinearLayout phoneBar;

  @NonNull
  public final LinearLayout previewPane;

  @NonNull
  public final PlayerView pvPreview;

  @NonNull
  public final LinearLayout rail;

  @NonNull
  public final RecyclerView rvCats;

  @NonNull
  public final RecyclerView rvGrid;

  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final LinearLayout segRowFav;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvPreviewHint;

  @NonNull
  public final TextView tvPreviewName;

  @NonNull
  public final TextView tvSection;

  @NonNull
  public final TextView tvSort;

  @NonNull
  public final TextView tvTitle;

  private ActivitySectionBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout boxPreview,
      @NonNull TextView btnAccount, @NonNull TextView btnCast, @NonNull TextView btnCats,
      @NonNull TextView btnMirror, @NonNull ImageView btnRefresh, @NonNull TextView btnRetry,
      @NonNull TextView btnSettings, @NonNull EditText etSearch, @NonNull EditText etSearchPhone,
      @NonNull LinearLayout llEmpty, @NonNull NavBar navBar, @NonNull LinearLayout phoneBar,
      @NonNull LinearLayout previewPane, @NonNull PlayerView pvPreview, @NonNull LinearLayout rail,
      @NonNull RecyclerView rvCats, @NonNull RecyclerView rvGrid, @NonNull RecyclerView rvList,
      @NonNull LinearLayout segRowFav, @NonNull TextView tvCount, @NonNull TextView tvEmpty,
      @NonNull TextView tvPreviewHint, @NonNull TextView tvPreviewName, @NonNull TextView tvSection,
      @NonNull TextView tvSort, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.boxPreview = boxPreview;
    this.btnAccount = btnAccount;
    this.btnCast = btnCast;
    this.btnCats = btnCats;
    this.btnMirror = btnMirror;
    this.btnRefresh = btnRefresh;
    this.btnRetry = btnRetry;
    this.btnSettings = btnSettings;
    this.etSearch = etSearch;
    this.etSearchPhone = etSearchPhone;
    this.llEmpty = llEmpty;
    this.navBar = navBar;
    this.phoneBar = phoneBar;
    this.previewPane = previewPane;
    this.pvPreview = pvPreview;
    this.rail = rail;
    this.rvCats = rvCats;
    this.rvGrid = rvGrid;
    this.rvList = rvList;
    this.segRowFav = segRowFav;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
    this.tvPreviewHint = tvPreviewHint;
    this.tvPreviewName = tvPreviewName;
    this.tvSection = tvSection;
    this.tvSort = tvSort;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.activity_section, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySectionBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search, so the message
    // names only that view.
    missingId: {
      id = R.id.boxPreview;
      // The result is cast to FrameLayout on assignment. A view with this ID of another class
      // throws ClassCastException instead of reaching the missing-view message.
      FrameLayout boxPreview = ViewBindings.findChildViewById(rootView, id);
      if (boxPreview == null) {
        break missingId;
      }

      id = R.id.btnAccount;
      TextView btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      id = R.id.btnCast;
      TextView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btnCats;
      TextView btnCats = ViewBindings.findChildViewById(rootView, id);
      if (btnCats == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      TextView btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.etSearchPhone;
      EditText etSearchPhone = ViewBindings.findChildViewById(rootView, id);
      if (etSearchPhone == null) {
        break missingId;
      }

      id = R.id.llEmpty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.phoneBar;
      LinearLayout phoneBar = ViewBindings.findChildViewById(rootView, id);
      if (phoneBar == null) {
        break missingId;
      }

      id = R.id.previewPane;
      LinearLayout previewPane = ViewBindings.findChildViewById(rootView, id);
      if (previewPane == null) {
        break missingId;
      }

      id = R.id.pvPreview;
      PlayerView pvPreview = ViewBindings.findChildViewById(rootView, id);
      if (pvPreview == null) {
        break missingId;
      }

      id = R.id.rail;
      LinearLayout rail = ViewBindings.findChildViewById(rootView, id);
      if (rail == null) {
        break missingId;
      }

      id = R.id.rvCats;
      RecyclerView rvCats = ViewBindings.findChildViewById(rootView, id);
      if (rvCats == null) {
        break missingId;
      }

      id = R.id.rvGrid;
      RecyclerView rvGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvGrid == null) {
        break missingId;
      }

      id = R.id.rvList;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.segRowFav;
      LinearLayout segRowFav = ViewBindings.findChildViewById(rootView, id);
      if (segRowFav == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvPreviewHint;
      TextView tvPreviewHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewHint == null) {
        break missingId;
      }

      id = R.id.tvPreviewName;
      TextView tvPreviewName = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewName == null) {
        break missingId;
      }

      id = R.id.tvSection;
      TextView tvSection = ViewBindings.findChildViewById(rootView, id);
      if (tvSection == null) {
        break missingId;
      }

      id = R.id.tvSort;
      TextView tvSort = ViewBindings.findChildViewById(rootView, id);
      if (tvSort == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-seven lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ActivitySectionBinding((LinearLayout) rootView, boxPreview, btnAccount, btnCast,
          btnCats, btnMirror, btnRefresh, btnRetry, btnSettings, etSearch, etSearchPhone, llEmpty,
          navBar, phoneBar, previewPane, pvPreview, rail, rvCats, rvGrid, rvList, segRowFav,
          tvCount, tvEmpty, tvPreviewHint, tvPreviewName, tvSection, tvSort, tvTitle);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
