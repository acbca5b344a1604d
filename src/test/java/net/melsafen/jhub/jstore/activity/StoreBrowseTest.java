/*
 * Exercises the store's browsing screens against the stub server: theme shop pages and their tabs,
 * categories and filtered lists, title search and the search screen, the publishers list, a
 * producer's collection pages, link handling and ad rows. Content arrives on background threads,
 * so each check first goes through shown, which polls the activity's flattened texts until every
 * wanted string is present and then returns them. Order within a list is checked by comparing
 * indexOf positions in that text, which follows the view tree. The tall screen qualifier keeps
 * more rows laid out, so their texts are in the tree.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Store pages, categories and lists, search, producers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StoreBrowseTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, so each activity built afterwards loads from the stub server.
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * Reuses StartChainTest's tree walk from the window's decor view, so texts from the action bar
     * and every fragment are included.
     */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        StartChainTest.texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The activity's texts once they hold all the wanted ones (the server answers on other threads). */
    static String shown(Activity activity, String... wanted) {
        // The method reference evaluates texts(activity) once per poll, so all wanted strings are
        // checked against one snapshot. With no wanted strings, allMatch is true and the wait ends
        // at once.
        Wait.until(() -> java.util.Arrays.stream(wanted).allMatch(texts(activity)::contains));
        // The texts are read again after the wait, so they may include content that arrived after
        // the last poll.
        return texts(activity);
    }

    @Test
    public void bookShopShowsItsScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookIntroShopActivity.class).putExtra("PARAM_THEME", "BOOK");
        BookIntroShopActivity shop = Robolectric.buildActivity(BookIntroShopActivity.class, intent).setup().get();
        String shown = shown(shop, "The Long Road", "Book fair", "Editors' picks", "Fair day", "Listen tonight", "Round picks",
                "Novels", "Evening Stories", "Fair corner", "Poets' week");
        assertTrue(shown, shown.contains("Novels") && shown.contains("Evening Stories") && shown.contains("Fair corner") && shown.contains("Poets' week"));
        // The RTB slot the server has a bid for shows it; the one without a bid is dropped.
        RecyclerView list = BaseFragment.findByPosition(shop.getSupportFragmentManager(), 2).getView().findViewById(R.id.recycler_view);
        java.util.function.Supplier<String> ads = () -> {
            List<String> found = new ArrayList<>();
            for (SonComplexRow row : ((PagedAdapter<?, SonComplexRow>) list.getAdapter()).getItems())
                if (row.getAdsRow() != null)
                    found.add(row.getAdsRow().getId() + (row.getAdsRow().getSonBid() != null ? " bid " + row.getAdsRow().getIntent() : ""));
            return found.toString();
        };
        // The bids come on other threads, after the rows.
        Wait.until(() -> "[21, 22 bid charkhoneh://jhub/vitrin/BOOK/1, 24, 27]".equals(ads.get()));
        assertEquals("[21, 22 bid charkhoneh://jhub/vitrin/BOOK/1, 24, 27]", ads.get());
        // A tap on an ad opens its link.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.ads_title) instanceof TextView
                    && "Book fair".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.ads_title)).getText()))
                list.getChildAt(i).findViewById(R.id.cardSelector).performClick();
        // getNextStartedActivity returns null if nothing was clicked, so a missing ad row fails
        // here.
        assertEquals("charkhoneh://jhub/vitrin/BOOK/1", shadowOf(shop).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoryOpensItsItemsAndListFilters() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookIntroShopActivity.class).putExtra("PARAM_THEME", "BOOK");
        BookIntroShopActivity shop = Robolectric.buildActivity(BookIntroShopActivity.class, intent).setup().get();
        shown(shop, "The Long Road");
        // Page 1 shows the categories; waiting for Poetry ensures they loaded before the first
        // card is clicked.
        shop.getPager().setCurrentItem(1);
        String shown = shown(shop, "Poetry");
        assertTrue(shown, shown.contains("Poetry"));
        RecyclerView categories = BaseFragment.findByPosition(shop.getSupportFragmentManager(), 1).getView().findViewById(R.id.recycler_view);
        categories.getChildAt(0).findViewById(R.id.cardSelector).performClick();
        Intent category = shadowOf(shop).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        shown = shown(Robolectric.buildActivity(CategoryActivity.class, category).setup().get(), "Short Tales", "The Long Road", "Novels");
        assertTrue(shown, shown.contains("Novels") && shown.contains("The Long Road") && shown.contains("Short Tales"));

        // The list with the free filter and the newest first.
        Intent list = new Intent(category).setClass(shop, ListActivity.class).putExtra("PARAM_PAYMENT", "f").putExtra("PARAM_SORT", "n");
        shown = shown(Robolectric.buildActivity(ListActivity.class, list).setup().get(), "Short Tales");
        assertTrue(shown, shown.contains("Short Tales") && !shown.contains("The Long Road"));
    }

    @Test
    public void tabsScreenShowsAccountsAndCategory() throws Exception {
        // The jhub menu link names the global readers tab, so the screen opens on the accounts;
        // bookworm before reader1 checks that the server's order is kept.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VitrinShopActivity.class).setData(Uri.parse("jhub://menu/vitrin/global/readers"));
        VitrinShopActivity shop = Robolectric.buildActivity(VitrinShopActivity.class, intent).setup().get();
        String shown = shown(shop, "bookworm", "reader1", "Active readers");
        assertTrue(shown, shown.contains("Active readers") && shown.indexOf("bookworm") < shown.indexOf("reader1"));
        // Page 0 is then selected to check that another tab of the same screen loads its titles.
        shop.getPager().setCurrentItem(0);
        shown = shown(shop, "The Long Road");
        assertTrue(shown, shown.contains("The Long Road"));
    }

    @Test
    @Config(qualifiers = "h3000dp") // the global tab's five rows of the publishers, all on screen
    public void titleSearchThenSearchScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookIntroShopActivity.class).putExtra("PARAM_THEME", "BOOK");
        BookIntroShopActivity shop = Robolectric.buildActivity(BookIntroShopActivity.class, intent).setup().get();
        shown(shop, "The Long Road");
        // btnSearch reveals the inline title search; setting text on editSearchTitle is enough to
        // bring results without a further click.
        shop.findViewById(R.id.btnSearch).performClick();
        ((EditText) shop.findViewById(R.id.editSearchTitle)).setText("tales");
        RecyclerView results = shop.findViewById(R.id.recycler_view_search);
        Wait.until(() -> results.getAdapter().getItemCount() > 0);
        // Exactly one result is expected for tales.
        assertEquals(1, results.getAdapter().getItemCount());

        shop.findViewById(R.id.btnDoSearch).performClick();
        // btnDoSearch starts the full search screen and carries the theme, so that screen searches
        // books.
        Intent search = shadowOf(shop).getNextStartedActivity();
        assertEquals("BOOK", search.getStringExtra("PARAM_THEME"));
        SearchSlidingActivity screen = Robolectric.buildActivity(SearchSlidingActivity.class, search).setup().get();
        String shown = shown(screen, "Short Tales");
        assertTrue(shown, shown.contains("Short Tales") && !shown.contains("The Long Road"));

        // Another query reaches every tab; the global one finds the publisher's apps and games.
        ((EditText) screen.findViewById(R.id.editSearchTitle)).setText("sample");
        screen.findViewById(R.id.btnDoSearch).performClick();
        // On tab 6 the wait also needs Short Tales to be gone, so stale results from the first
        // query cannot satisfy it.
        screen.getPager().setCurrentItem(6);
        Wait.until(() -> texts(screen).contains("Notes") && texts(screen).contains("Blocks") && !texts(screen).contains("Short Tales"));
        shown = texts(screen);
        assertTrue(shown, shown.contains("Notes") && shown.contains("Blocks") && !shown.contains("Short Tales"));
    }

    @Test
    public void searchListShowsTheTermsItems() throws Exception {
        // The term arrives as PARAM_SEARCH_TERM, so this screen searches at once without any
        // typing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("PARAM_THEME", "BOOK").putExtra("PARAM_SEARCH_TERM", "road");
        String shown = shown(Robolectric.buildActivity(SearchActivity.class, intent).setup().get(), "The Long Road");
        assertTrue(shown, shown.contains("The Long Road") && !shown.contains("Short Tales"));
    }

    @Test
    public void publishersOpenAProducersCollections() throws Exception {
        PublishersActivity publishers = Robolectric.buildActivity(PublishersActivity.class).setup().get();
        String shown = shown(publishers, "Sample Studio", "Sample Soft", "Sample Press");
        // Before sorting, Sample Soft comes before Sample Press; the later choice must reverse
        // them.
        assertTrue(shown, shown.indexOf("Sample Soft") < shown.indexOf("Sample Press"));
        // Newest first.
        publishers.findViewById(R.id.order_btn).performClick();
        // clickOnItem(1) chooses the second entry of the latest alert dialog, the one the order
        // button just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The list reloads in the new order.
        Wait.until(() -> texts(publishers).contains("Newest") && texts(publishers).contains("Sample Soft")
                && texts(publishers).indexOf("Sample Press") < texts(publishers).indexOf("Sample Soft"));
        shown = shown(publishers, "Sample Studio");
        assertTrue(shown, shown.contains("Newest") && shown.indexOf("Sample Press") < shown.indexOf("Sample Soft"));
        ((EditText) publishers.findViewById(R.id.editSearch)).setText("press");
        publishers.findViewById(R.id.btnSendSearch).performClick();
        Wait.until(() -> texts(publishers).contains("Sample Press") && !texts(publishers).contains("Sample Soft"));
        shown = texts(publishers);
        assertTrue(shown, shown.contains("Sample Press") && !shown.contains("Sample Soft"));
        RecyclerView list = publishers.findViewById(R.id.recycler_view);
        // After filtering, the first laid-out row is the one for Sample Press, so this click opens
        // its producer page.
        list.getChildAt(0).performClick();

        Intent producer = shadowOf(publishers).getNextStartedActivity();
        ProducerSlidingTabsActivity page = Robolectric.buildActivity(ProducerSlidingTabsActivity.class, producer).setup().get();
        shown = shown(page, "A publisher of novels", "Sample Press", "Audio books");
        assertTrue(shown, shown.contains("Sample Press") && shown.contains("Audio books"));
        // Page 0 must show the two named books and not Evening Stories.
        page.getPager().setCurrentItem(0);
        shown = shown(page, "The Long Road", "Short Tales");
        assertTrue(shown, shown.contains("Short Tales") && !shown.contains("Evening Stories"));
    }

    @Test
    public void unknownCollectionLinkSaysSo() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ProducerSlidingTabsActivity.class)
                .setData(Uri.parse("jhub://collection?id=99&type=book"));
        ProducerSlidingTabsActivity page = Robolectric.buildActivity(ProducerSlidingTabsActivity.class, link).setup().get();
        // getLatestDialog covers every dialog type, not only AlertDialog.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        StringBuilder texts = new StringBuilder();
        StartChainTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains(page.getString(R.string.invalid_collection)));
    }

    @Test
    public void dashboardRowMoreOpensTheList() throws Exception {
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        // With the first-run flag off, the splash routes to the dashboard, reached here the same
        // way as in StartChainTest.
        Intent intent = StartChainTest.next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, intent).setup().get();
        shown(dashboard, "New books");
        // findViewById returns the first btnMore in tree order, which belongs to the row the wait
        // above ensured, New books.
        dashboard.findViewById(R.id.btnMore).performClick();
        Intent list = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        String shown = shown(Robolectric.buildActivity(ListActivity.class, list).setup().get(), "Short Tales", "New books", "The Long Road");
        assertTrue(shown, shown.contains("New books") && shown.contains("The Long Road") && shown.contains("Short Tales"));
    }

    @Test
    public void themeLinkPicksTheShopPage() throws Exception {
        // createThemeIntent with true builds the local BOOK intent, which must open the library's
        // page at pager item 0 and keep the activity open.
        Intent local = ViewUtils.createThemeIntent(RuntimeEnvironment.getApplication(), "BOOK", true);
        BookIntroShopActivity shop = Robolectric.buildActivity(BookIntroShopActivity.class, local).setup().get();
        // The local link opens the library's page.
        shown(shop, "No downloaded");
        assertFalse(shop.isFinishing());
        assertEquals(0, shop.getPager().getCurrentItem());
        // Only the data changes on the reused intent; the category link must open the same
        // activity at item 1.
        local.setData(Uri.parse("jhub://menu/shop/book/category"));
        shop = Robolectric.buildActivity(BookIntroShopActivity.class, local).setup().get();
        shown(shop, "Poetry");
        assertEquals(1, shop.getPager().getCurrentItem());
    }

    @Test
    public void listSortDialogReloadsAndIsKept() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("PARAM_THEME", "BOOK")
                .putExtra("PARAM_CAT_ID", 3L).putExtra("PARAM_CAT_TITLE", "Novels").putExtra("PARAM_FILTER_MASK", 30);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        String shown = shown(list, "The Long Road", "Short Tales");
        // Without a chosen sort, Short Tales comes before The Long Road.
        assertTrue(shown, shown.indexOf("Short Tales") < shown.indexOf("The Long Road"));

        list.findViewById(R.id.order_btn).performClick();
        // Item 3 is the choice after which the list shows the Top rated label and reverses the two
        // titles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The list reloads, top rated first.
        Wait.until(() -> texts(list).contains("Top rated") && texts(list).contains("Short Tales")
                && texts(list).indexOf("The Long Road") < texts(list).indexOf("Short Tales"));
        shown = shown(list, "The Long Road", "Short Tales");
        assertTrue(shown, shown.indexOf("The Long Road") < shown.indexOf("Short Tales"));
        // The choice is stored as r under the PREFS_SORT_ scope for the BOOK theme, so it is kept
        // beyond this screen.
        assertEquals("r", PreferenceStore.getScopedStringPref(list, "PREFS_SORT_", "BOOK"));
        assertTrue(shown, shown.contains("Top rated"));
    }

    @Test
    public void collectionLinkOpensThatCollection() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("charkhoneh://collection?id=32&type=abook"));
        Intent sent = StartChainTest.next(Robolectric.buildActivity(DispatcherActivity.class, link).setup().get());
        boolean handled = false;
        // handled is ORed over every resolved activity, so the order of the matches does not
        // matter.
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(sent, 0))
            handled |= ProducerSlidingTabsActivity.class.getName().equals(r.activityInfo.name);
        assertTrue(handled);
        ProducerSlidingTabsActivity page = Robolectric.buildActivity(ProducerSlidingTabsActivity.class, sent).setup().get();
        String shown = shown(page, "Evening Stories", "Sample Press");
        // For this abook link the page must open at pager item 1.
        assertEquals(1, page.getPager().getCurrentItem());
        assertTrue(shown, shown.contains("Sample Press"));
    }

    @Test
    public void everyAdStyleHasItsRow() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicIntroShopActivity.class).putExtra("PARAM_THEME", "MUSIC");
        // Each style is expected as "Ad " plus its name followed by a newline; the newline from
        // texts keeps "Ad ListCornerPicture" from matching inside "Ad ListCornerPictureScroll".
        String[] styles = {"PictureRound", "Journal", "ItemJournal", "ItemSingle", "ListScroll", "ListCornerPicture",
                "ListCornerPictureScroll", "ListNestedScroll", "ListCategoryNestedScroll", "ListPicture", "TitlePicture", "GPR"};
        List<String> wanted = new ArrayList<>(List.of("Harbour Lights", "Round one"));
        for (String style : styles)
            wanted.add("Ad " + style + "\n");
        // All styles are waited for together, so the wait ends only when every style's row is on
        // screen; the loop after it names a missing style in its message.
        String shown = shown(Robolectric.buildActivity(MusicIntroShopActivity.class, intent).setup().get(), wanted.toArray(new String[0]));
        for (String style : styles)
            assertTrue(style + ": " + shown, shown.contains("Ad " + style + "\n"));
        assertTrue(shown, shown.contains("Harbour Lights") && shown.contains("Round one"));
    }
}
