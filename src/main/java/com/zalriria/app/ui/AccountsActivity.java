/*
 * Builds the account picker as a scrolling grid of cards, three per row, and rebuilds the whole
 * view tree on every resume and after each rename or removal. Account data comes from the settings
 * of OliveUi.app(this), and switching and deleting go through that same app object. Choosing a
 * card switches account and closes the screen. The trailing add card opens AddActivity. A long
 * press opens a menu whose rename and remove paths run through dialogs and end by calling render
 * again or closing the screen.
 */
package com.zalriria.app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.Account;
import kotlin.jvm.functions.Function0;
import unnamed.ColorScheme;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.HostActivity;
import unnamed.Icons;
import unnamed.ImageLoadingHelper;
import kotlin.text.StringsKt;
import unnamed.OliveUi;
import kotlin.Pair;
import kotlin.TuplesKt;
import unnamed.SystemUiHelper;
import kotlin.Unit;

/** Lists the saved accounts as cards, with a last card for adding one.
 *  OK switches to an account; holding OK offers to rename or remove it. */
public final class AccountsActivity extends HostActivity {
  /** Cards per row. */
  private static final int CARDS_PER_ROW = 3;

  /**
   * Runs on every return to this screen, including the return from AddActivity, so a newly added
   * account appears without extra wiring.
   */
  @Override public void onResume() {
    super.onResume();
    render();
  }

  /** Builds the whole page again and focuses the card of the account in use. */
  public final void render() {
    // Accounts are read fresh on each call. setContentView replaces the previous tree, so its
    // focus is lost and is set again only by the requestFocus at the end.
    List<Account> accounts = OliveUi.app(this).getSettings().getAccounts();
    Account active = OliveUi.app(this).getSettings().findActiveAccount();
    String activeId = active != null ? active.getId() : null;

    LinearLayout outer = OliveUi.createVerticalLayout(this);
    outer.setPadding(OliveUi.dp(this, 26), OliveUi.dp(this, 14), OliveUi.dp(this, 26), OliveUi.dp(this, 18));

    // Children may draw outside their bounds and padding without being clipped.
    outer.setClipChildren(false); outer.setClipToPadding(false);
    LinearLayout titleRow = OliveUi.createHorizontalLayout(this);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    // The back button is added only when SystemUiHelper reports a television.
    if (SystemUiHelper.isTouchDevice(this)) {
      ImageView back = SystemUiHelper.createBackButton(this, false, null, 3, null);
      LinearLayout.LayoutParams backParams = OliveUi.newLayoutParamsDefaults(OliveUi.dp(this, 40), OliveUi.dp(this, 40), 0.0F, 4, null);
      backParams.setMarginEnd(OliveUi.dp(this, 12));
      titleRow.addView(back, backParams);
    }
    TextView title = OliveUi.createLabelDefaults(this, "Accounts", 22.0F, 0, true, 0, 20, null);
    titleRow.addView(title, OliveUi.newLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
    titleRow.addView(OliveUi.createButtonDefaults(this, "Home", false, 0, () -> { finish(); return Unit.INSTANCE; }, 6, null));
    outer.addView(titleRow);

    TextView explain = OliveUi.createLabelDefaults(this, "OK switches account. Hold OK to rename or remove one.", 13.0F, OliveUi.currentTheme(this).getSecondaryText(), false, 0, 24, null);
    LinearLayout.LayoutParams ep = OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null);
    ep.topMargin = OliveUi.dp(this, 4);
    outer.addView(explain, ep);

    // A null entry after the accounts stands for the add card.
    View firstCard = null;
    // CollectionsKt.plus appends the null add entry, and chunked splits the list by CARDS_PER_ROW. For
    // example, 4 accounts give 5 entries and the rows [a, b, c] and [d, add].
    for (List<Account> row : CollectionsKt.chunked(CollectionsKt.plus(accounts, (Account) null), CARDS_PER_ROW)) {
      LinearLayout grid = OliveUi.createHorizontalLayout(this);
      grid.setClipChildren(false);
      for (int col = 0; col < CARDS_PER_ROW; col++) {
        ViewGroup.MarginLayoutParams cp = OliveUi.newLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        cp.setMarginStart(col == 0 ? 0 : OliveUi.dp(this, 14));
        // A short last row is padded with empty Views of the same weight. In the row [d, add], the
        // third slot stays blank and each card keeps a third of the width instead of stretching.
        if (col >= row.size()) {
          grid.addView(new View(this), cp);
          continue;
        }
        Account entry = row.get(col);
        View card = entry == null ? createAddCard() : createAccountCard(entry, Intrinsics.areEqual(entry.getId(), activeId));
        // firstCard starts as the first card built and is replaced by any card whose id matches
        // activeId. With no active account, activeId is null and the add card's null entry matches
        // it, so the add card gets focus.
        if (firstCard == null || Intrinsics.areEqual(entry != null ? entry.getId() : null, activeId)) firstCard = card;
        grid.addView(card, cp);
      }
      // Every row is a fixed 150 dp tall with 14 dp above it, and its cards fill that height.
      LinearLayout.LayoutParams gp = OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.MATCH_PARENT, OliveUi.dp(this, 150), 0.0F, 4, null);
      gp.topMargin = OliveUi.dp(this, 14);
      outer.addView(grid, gp);
    }

    ScrollView pageScroll = new ScrollView(this);
    SystemUiHelper.applyBackground(this, pageScroll);
    // fillViewport stretches the column to at least the screen height when there are only a few
    // accounts.
    pageScroll.setFillViewport(true);
    pageScroll.addView(outer);
    setContentView(pageScroll);

    // Focus is requested after setContentView, once the card is attached to the window.
    if (firstCard != null) firstCard.requestFocus();
  }

  /**
   * isActive decides the surface colour, whether the "In use" badge is shown and whether a click
   * switches account.
   */
  public final View createAccountCard(Account account, boolean isActive) {
    LinearLayout card = OliveUi.createVerticalLayout(this);
    ColorScheme theme = OliveUi.currentTheme(this);
    card.setBackground(OliveUi.createButtonBackgroundDefaults(this, isActive ? theme.getSurfaceSelected() : theme.getSurface(), 18, false, 4, null));
    card.setPadding(OliveUi.dp(this, 18), OliveUi.dp(this, 14), OliveUi.dp(this, 18), OliveUi.dp(this, 14));

    LinearLayout head = OliveUi.createHorizontalLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);

    String initials = ImageLoadingHelper.toInitials(account.getName());
    // When toInitials returns an empty string, the avatar shows the fixed text "TV".
    TextView avatar = OliveUi.createLabelDefaults(this, initials.length() == 0 ? "TV" : initials, 15.0F, OliveUi.currentTheme(this).getOnAccent(), true, 0, 16, null);
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(OliveUi.createRoundedDrawableDefaults(this, OliveUi.currentTheme(this).getAccent(), 40, 0, 0, 12, null));
    head.addView(avatar, OliveUi.newLayoutParamsDefaults(OliveUi.dp(this, 40), OliveUi.dp(this, 40), 0.0F, 4, null));

    // This weighted empty View takes the spare width and pushes the badge to the far end of the
    // row.
    View flexSpace = new View(head.getContext());
    head.addView(flexSpace, OliveUi.newLayoutParams(0, 1, 1.0F));
    if (isActive) {
      TextView active = OliveUi.createLabelDefaults(this, "\u2713 In use", 12.0F, OliveUi.currentTheme(this).getOnAccent(), true, 0, 16, null);
      active.setBackground(OliveUi.createRoundedDrawableDefaults(this, OliveUi.currentTheme(this).getAccent(), 40, 0, 0, 12, null));
      active.setPadding(OliveUi.dp(this, 10), OliveUi.dp(this, 3), OliveUi.dp(this, 10), OliveUi.dp(this, 3));
      head.addView(active);
    }
    card.addView(head);

    TextView name = OliveUi.createLabelDefaults(this, account.getName(), 17.0F, 0, true, 0, 20, null);
    LinearLayout.LayoutParams nameParams = OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null);
    nameParams.topMargin = OliveUi.dp(this, 8);
    card.addView(name, nameParams);

    for (String info : buildDetailLines(account)) {
      TextView line = OliveUi.createLabelDefaults(this, info, 12.0F, OliveUi.currentTheme(this).getSecondaryText(), false, 0, 24, null);
      card.addView(line);
    }

    OliveUi.addFocusScaleDefault(card, 0.0F, 1, null);

    // Clicking the active card switches nothing and only closes the screen. Any other card
    // switches by id and shows a toast first; either way, finish returns to the caller.
    card.setOnClickListener(viewClicked -> {
      if (!isActive) {
        OliveUi.app(this).switchAccount(account.getId());
        Toast.makeText(card.getContext(), "Switched to " + account.getName(), Toast.LENGTH_SHORT).show();
      }
      finish();
    });
    // Returning true consumes the long press, so the click listener does not fire as well.
    card.setOnLongClickListener(viewLong -> { showAccountMenu(account); return true; });
    return card;
  }

  /**
   * The dialog is prefilled with the current name. The rename is keyed by id, and render then
   * rebuilds the cards to show the new name.
   */
  private Unit askRenameAccount(Account account) {
    OliveUi.showInputDialog(this, "Name this account", account.getName(), (String newName) -> {
      OliveUi.app(this).getSettings().renameAccount(account.getId(), newName);
      render();
      return Unit.INSTANCE;
    });
    return Unit.INSTANCE;
  }

  private Unit askRemoveAccount(Account account) {
    // Removal takes two confirmations: this confirm dialog, then the dialog in
    // confirmRemoveAccount.
    OliveUi.showConfirmDialog(this, "Are you sure?", account.getName(), "Continue", () -> confirmRemoveAccount(account));
    return Unit.INSTANCE;
  }

  /** The card that opens the add-account screen. */
  public final View createAddCard() {
    LinearLayout card = OliveUi.createVerticalLayout(this);
    card.setGravity(Gravity.CENTER);
    card.setBackground(OliveUi.createButtonBackgroundDefaults(this, 0, 18, false, 5, null));

    ImageView plus = new ImageView(card.getContext());
    Context ctx = plus.getContext();
    plus.setImageDrawable(OliveUi.tintedIcon(ctx, Icons.add, OliveUi.currentTheme(this).getAccent(), 38));
    card.addView(plus, OliveUi.newLayoutParamsDefaults(OliveUi.dp(this, 38), OliveUi.dp(this, 38), 0.0F, 4, null));

    TextView label = OliveUi.createLabelDefaults(this, "Add account", 16.0F, 0, true, 0, 20, null);
    label.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams labelParams = OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null);
    labelParams.topMargin = OliveUi.dp(this, 8);
    card.addView(label, labelParams);
    TextView hint = OliveUi.createLabelDefaults(this, "With your phone or the remote", 12.0F, OliveUi.currentTheme(this).getSecondaryText(), false, 0, 24, null);
    hint.setGravity(Gravity.CENTER);
    card.addView(hint, OliveUi.newLayoutParamsDefaults(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F, 4, null));

    OliveUi.addFocusScaleDefault(card, 0.0F, 1, null);
    // The new account shows up here because onResume calls render when AddActivity returns.
    card.setOnClickListener(viewClicked -> startActivity(new Intent(card.getContext(), AddActivity.class)));
    return card;
  }

  /** The account type, then expiry, status and connections from the stored account info
   *  when it parses as JSON. */
  public final List<String> buildDetailLines(Account account) {
    JSONObject info = null;
    try {
      // If parsing throws, info stays null and only the account type line is returned.
      info = new JSONObject(OliveUi.app(this).getSettings().getAccountInfo(account.getId()));
    } catch (Throwable ignored) { }

    List<String> details = new ArrayList<>();
    details.add(account.isXtream() ? "Xtream Codes" : "M3U playlist");
    if (info != null) {
      // exp_date is in seconds.
      Number expiry = StringsKt.toLongOrNull(info.optString("exp_date"));
      // When toLongOrNull returns null, the expiry line is skipped. Otherwise the
      // seconds are multiplied by 1000 because Date takes milliseconds.
      if (expiry != null) details.add("Expires " + java.text.DateFormat.getDateInstance().format(new java.util.Date(expiry.longValue() * 1000L)));
      String status = info.optString("status");
      String connections = info.optString("max_connections");
      // optString gives an empty string for a missing key, and empty values are turned into null
      // so listOfNotNull drops them. For example, status "Active" and max_connections "2" give
      // "Active  ·  2 connection(s)", while two empty values add no line.
      java.util.List<String> bits = CollectionsKt.listOfNotNull(new String[]{status.isEmpty() ? null : status, connections.isEmpty() ? null : connections + " connection(s)" });
      if (!bits.isEmpty()) { details.add(CollectionsKt.joinToString(bits, "  \u00b7  ", "", "", -1, "...", null)); }
    }
    return details;
  }

  public final void showAccountMenu(Account account) {
    // Each menu entry pairs a label with an Action that runs when the entry is chosen.
    OliveUi.showListDialog(this, account.getName(), CollectionsKt.listOf(
        new Pair[]{TuplesKt.to("Rename", (Function0<Unit>) () -> askRenameAccount(account)),
        TuplesKt.to("Remove from this device", (Function0<Unit>) () -> askRemoveAccount(account))}));
  }

  private Unit confirmRemoveAccount(Account account) {
    OliveUi.showConfirmDialog(this, "Remove " + account.getName() + "?",
        "Its channels, favourites and progress are deleted from this device.", "Remove",
        () -> {
          OliveUi.app(this).deleteAccountData(account.getId());
          // With no active account left after deleteAccountData, the screen closes; otherwise the grid
          // is rebuilt without the removed card.
          if (OliveUi.app(this).getSettings().findActiveAccount() == null) {
            finish();
          } else {
            render();
          }
          return Unit.INSTANCE;
        });
    return Unit.INSTANCE;
  }
}
