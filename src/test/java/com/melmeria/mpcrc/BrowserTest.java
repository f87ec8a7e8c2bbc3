/*
 * Robolectric tests that run BrowserActivity against FakePlayer, which answers with canned
 * browser.html pages registered through player.page. The tests cover folder navigation, row
 * details, refresh, retries after failures, search, the list settings, size formatting and the
 * name comparator. Actions on the activity are followed by idleUntil, which waits until a
 * condition on the screen or on player.requests holds. Each test starts from resetPaper and a new
 * player, and tearDown closes the player.
 */
package com.melmeria.mpcrc;

import static com.melmeria.mpcrc.FakePlayer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The root listing has one row, the drive D:\, linked with %5C as the URL-encoded backslash.
     */
    private static final String ROOT = "<table><tr><td>Location: Root</td></tr>"
            + "<tr><td><a href=\"/browser.html?path=D:%5C\">D:\\</a></td><td>Directory</td><td></td></tr></table>";
    /**
     * The drive listing starts with an up row, followed by folders and files in mixed order.
     * Numbered names (2 and 10) let the sorting be checked by value, and sizes are given in K.
     */
    private static final String DRIVE = "<table><tr><td>Location: D:\\</td></tr>"
            + entry("", "..", "Directory", "")
            + entry("D:%5Cclip10.mkv", "clip10.mkv", "MKV", "1536K")
            + entry("D:%5CSeason 10", "Season 10", "Directory", "")
            + entry("D:%5Cnotes.txt", "notes.txt", "TXT", "1K")
            + entry("D:%5Cclip2.mkv", "clip2.mkv", "MKV", "20K")
            + entry("D:%5CSeason 2", "Season 2", "Directory", "")
            + entry("D:%5Csong.mp3", "song.mp3", "MP3", "4K")
            + "</table>";

    /**
     * Builds one listing row: a link carrying the path, then the type and size cells.
     */
    private static String entry(String path, String name, String type, String size) {
        return "<tr><td><a href=\"/browser.html?path=" + path + "\">" + name + "</a></td><td>" + type + "</td><td>" + size + "</td></tr>";
    }

    /**
     * The default preferences the activity reads, used here to change the listing settings in one
     * test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private FakePlayer player;

    @Before
    public void setUp() throws Exception {
        FakePlayer.resetPaper();
        player = new FakePlayer();
        player.page("/browser.html", ROOT);
        // An empty path is what going up from the drive requests, and it is answered with the root
        // listing.
        player.page("/browser.html?path=", ROOT);
        player.page("/browser.html?path=D:%5C", DRIVE);
        // Opening clip2.mkv is answered with the drive listing, so the screen has a valid page
        // after a file is opened.
        player.page("/browser.html?path=D:%5Cclip2.mkv", DRIVE);
    }

    @After
    public void tearDown() {
        player.close();
    }

    /**
     * Passes the player's address and port as extras, then waits until the root listing is shown.
     */
    private BrowserActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("current_url", "127.0.0.1").putExtra("current_port", player.port());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idleUntil(() -> title(browser).equals(browser.getString(R.string.browser_title_root)));
        return browser;
    }

    private BrowserActivity openDrive() {
        BrowserActivity browser = open();
        // Row 0 of the root listing is D:\.
        list(browser).performItemClick(null, 0, 0);
        idleUntil(() -> title(browser).equals("D:\\"));
        return browser;
    }

    /**
     * Calls the private refresh listener of SwipeRefreshLayout through reflection, as a pull-down
     * of the list would.
     */
    private static void refresh(BrowserActivity browser) throws Exception {
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(browser.findViewById(R.id.refreshSwipeBrowser))).onRefresh();
    }

    private static String title(BrowserActivity browser) {
        return ((TextView) browser.findViewById(R.id.textBrowserTitle)).getText().toString();
    }

    private static ListView list(BrowserActivity browser) {
        return browser.findViewById(R.id.browserListBrowser);
    }

    /**
     * Each adapter item is a String[] whose first element is the shown name.
     */
    private static List<String> names(BrowserActivity browser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(browser).getAdapter().getCount(); i++)
            names.add(((String[]) list(browser).getAdapter().getItem(i))[0]);
        return names;
    }

    /** The row's view as the list shows it, with its details shown by a long press. */
    private static View details(BrowserActivity browser, int position) {
        View row = list(browser).getAdapter().getView(position, null, list(browser));
        list(browser).getOnItemLongClickListener().onItemLongClick(list(browser), row, position, 0);
        return list(browser).getAdapter().getView(position, null, list(browser));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesFoldersAndOpensFiles() throws Exception {
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        control.findViewById(R.id.btnBrowser).performClick();
        // The browser button on the control screen starts BrowserActivity.
        assertEquals(BrowserActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());

        BrowserActivity browser = open();
        assertEquals(Collections.singletonList("D:\\"), names(browser));
        // At the root there is nowhere to go up, so the up button is hidden.
        assertFalse(browser.findViewById(R.id.btnBrowserFolderUp).isShown());

        list(browser).performItemClick(null, 0, 0);
        idleUntil(() -> title(browser).equals("D:\\"));
        // The up row stays first and folders come before files. Numbers compare by value, so
        // Season 2 comes before Season 10 and clip2 before clip10.
        assertEquals(Arrays.asList("..", "Season 2", "Season 10", "clip2.mkv", "clip10.mkv", "notes.txt", "song.mp3"), names(browser));
        assertTrue(browser.findViewById(R.id.btnBrowserFolderUp).isShown());
        View folder = details(browser, 1);
        assertEquals(browser.getString(R.string.browser_item_type, browser.getString(R.string.browser_type_folder)), text(folder, R.id.textType));
        View video = details(browser, 4);
        assertEquals(View.VISIBLE, video.findViewById(R.id.textSize).getVisibility());
        assertEquals(browser.getString(R.string.browser_item_type, browser.getString(R.string.browser_type_video)), text(video, R.id.textType));
        // 1536K shows as 1.5 MB, because 1536 / 1024 = 1.5.
        assertEquals(browser.getString(R.string.browser_item_size, "1.5 MB"), text(video, R.id.textSize));
        assertEquals(browser.getString(R.string.browser_item_ext, "MKV"), text(video, R.id.textExt));
        assertEquals(View.GONE, details(browser, 4).findViewById(R.id.textSize).getVisibility());

        refresh(browser);
        // Two requests for D:\ are expected: the first listing and the refresh.
        idleUntil(() -> player.requests.stream().filter(r -> r.equals("/browser.html?path=D:%5C")).count() == 2);

        idleUntil(() -> !browser.findViewById(R.id.progressBrowserUpdate).isShown());
        // Row 3 is clip2.mkv, whose link is requested when the row is clicked.
        list(browser).performItemClick(null, 3, 0);
        idleUntil(() -> player.received("/browser.html?path=D:%5Cclip2.mkv") && !browser.findViewById(R.id.progressBrowserUpdate).isShown());
        browser.findViewById(R.id.btnBrowserFolderUp).performClick();
        idleUntil(() -> title(browser).equals(browser.getString(R.string.browser_title_root)));
        // Going up from D:\ requests the empty path, which is the root.
        assertTrue(player.received("/browser.html?path="));
    }

    /**
     * Requests 0 and 1 list the root and the drive, the failed request for clips and its retry are
     * 2 and 3, so a refresh that keeps the folder makes request 4 ask for clips again. The same
     * check then runs for a folder reached through the up row.
     */
    @Test
    public void aRetriedListingAndTheUpRowKeepTheirFolderForTheNextRefresh() throws Exception {
        player.page("/browser.html?path=D:%5C", "<table><tr><td>Location: D:\\</td></tr>"
                + entry("", "..", "Directory", "") + entry("D:%5Cclips", "clips", "Directory", "") + "</table>");
        player.page("/browser.html?path=D:%5Cclips", "<table><tr><td>Location: D:\\clips</td></tr>"
                + entry("D:%5C", "..", "Directory", "") + entry("D:%5Cclips%5Cclip1.mkv", "clip1.mkv", "MKV", "1K") + "</table>");
        BrowserActivity browser = openDrive();
        // The next request fails once, so opening clips needs one retry.
        player.failures.set(1);
        list(browser).performItemClick(null, 1, 0);
        idleUntil(() -> title(browser).equals("D:\\clips"));
        refresh(browser);
        idleUntil(() -> player.requests.size() == 5 && !browser.findViewById(R.id.progressBrowserUpdate).isShown());
        assertEquals("/browser.html?path=D:%5Cclips", player.requests.get(4));

        // Row 0 of clips is the up row, which links to D:%5C.
        list(browser).performItemClick(null, 0, 0);
        idleUntil(() -> title(browser).equals("D:\\"));
        refresh(browser);
        idleUntil(() -> player.requests.size() == 7 && !browser.findViewById(R.id.progressBrowserUpdate).isShown());
        assertEquals("/browser.html?path=D:%5C", player.requests.get(6));
    }

    @Test
    public void searchFiltersAndKeepsTheUpRow() {
        BrowserActivity browser = openDrive();
        browser.findViewById(R.id.btnBrowserSearchOpen).performClick();
        assertTrue(browser.findViewById(R.id.plBrowserSearch).isShown());
        ((EditText) browser.findViewById(R.id.plBrowserSearch)).setText("CLIP");
        assertEquals(Arrays.asList("..", "clip2.mkv", "clip10.mkv"), names(browser));
        browser.findViewById(R.id.btnBrowserSearchClose).performClick();
        // Closing the search brings back all seven rows and the title.
        assertEquals(7, names(browser).size());
        assertTrue(browser.findViewById(R.id.textBrowserTitle).isShown());

        // After a search, the up row still leads to the root.
        list(browser).performItemClick(null, 0, 0);
        idleUntil(() -> title(browser).equals(browser.getString(R.string.browser_title_root)));
    }

    @Test
    public void settingsHideUnsupportedFilesAndExtensionsAndKeepTheOrder() {
        // With these four settings the listing drops unsupported files, hides extensions, keeps
        // the server's order and lets names wrap.
        prefs.edit().putBoolean("supported", true).putBoolean("extensions", true)
                .putBoolean("sorting", false).putBoolean("full_filename", true).apply();
        BrowserActivity browser = openDrive();
        // The server's order is kept: Season 10 stays before Season 2. notes.txt is dropped while
        // song.mp3 stays.
        assertEquals(Arrays.asList("..", "Season 10", "Season 2", "clip10.mkv", "clip2.mkv", "song.mp3"), names(browser));
        View row = list(browser).getAdapter().getView(3, null, list(browser));
        assertEquals("clip10", text(row, R.id.itemName));
        assertFalse(((TextView) row.findViewById(R.id.itemName)).isSingleLine());
    }

    @Test
    public void failedListingIsTriedFiveTimesThenSaysSo() {
        // Every request answers 500.
        player.status = 500;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("current_url", "127.0.0.1").putExtra("current_port", player.port());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idleUntil(() -> title(browser).equals(browser.getString(R.string.browser_title_cant)));
        // The listing is tried five times before the cannot-load title is shown.
        assertEquals(5, player.requests.size());
        // The up button on the failed screen starts trying again.
        browser.findViewById(R.id.btnBrowserFolderUp).performClick();
        assertEquals(browser.getString(R.string.browser_title_trying), title(browser));
    }

    @Test
    public void sizesAreShownInUnitsByDigitCount() {
        BrowserActivity browser = open();
        // A three-digit number of K stays in KB.
        assertEquals("512 KB", browser.humanReadableSize("512K"));
        // 1000K has four digits, so it becomes MB: 1000 / 1024 ≈ 0.9766, shown as 0.977.
        assertEquals("0.977 MB", browser.humanReadableSize("1000K"));
        // 2097152K / 1024 / 1024 = 2, shown as 2 GB.
        assertEquals("2 GB", browser.humanReadableSize("2097152K"));
        assertEquals("", browser.humanReadableSize(""));
        // Three significant digits are kept, so 1234.5 shows as 1230.
        assertEquals("1230", BrowserActivity.formatSize(1234.5));
    }

    @Test
    public void windowsOrderComparesNumbersByValueAndIgnoresCase() {
        // file01a and file1 have equal numbers once the leading zero is dropped, and file1 then
        // ends first, so it sorts before file01a. a sorts before B because case is ignored, and
        // file comes before every name it is a prefix of.
        List<String> names = new ArrayList<>(Arrays.asList("file10", "File2", "file1", "file01a", "a", "B", "file"));
        names.sort(new WindowsExplorerStringComparator());
        assertEquals(Arrays.asList("a", "B", "file", "file1", "file01a", "File2", "file10"), names);
    }
}
