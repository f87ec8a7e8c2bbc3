/*
 * Shows and navigates the folder listing that a remote player's web server serves at browser.html,
 * using Volley for the HTTP request and Jsoup to parse the returned HTML. Each request rebuilds
 * two full lists, one for folders and one for files, from the page's links and table cells. The
 * list adapter then shows a filtered view of them: an optional ".." row first, then folders, then
 * files, matched against the search text. Taps and the buttons all call requestBrowserUpdate,
 * which stores the shown path in mCurrentPath so that swipe-refresh and onResume can reload it.
 * Failed requests are retried a bounded number of times.
 */
package com.melmeria.mpcrc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// Класс, реализующий функционал файлового менеджра, запускаемого через лаунчер MPC-HC/BE
public class BrowserActivity extends BaseActivity {

    /**
     * Number of extra attempts after a failed request, so one navigation makes at most five
     * requests (the first plus four retries) before the failure label is shown.
     */
    private static final int CONNECTION_QUANTITY = 4;

    /**
     * Created in onCreate and stopped in onDestroy, so no request outlives the activity.
     */
    private RequestQueue mQueue;

    /**
     * Full, unfiltered folder and file rows of the last listing; the search box and the
     * close-search button rebuild the adapter from these rather than asking the server again.
     */
    private ArrayList<String[]> mFoldersList;
    private ArrayList<String[]> mFilesList;

    // переменные для настроек
    private boolean isExtensionOn;
    /**
     * When true, files whose extension is not in SUPPORTED_FORMATS are left out of mFilesList
     * entirely.
     */
    private boolean isSupportedOnly;
    private boolean isWindowsSorting;
    private boolean isFullFileNameOn;

    // все переменные UI
    private TextView mLocationLabel;
    private ImageButton mFolderUpButton;
    private ImageButton mSearchOpenButton;
    private ImageButton mSearchCloseButton;
    private EditText mSearchTextEdit;
    private InputMethodManager mImm;
    private ListView mBrowserList;
    private SwipeRefreshLayout mSwipeRefresh;
    private ProgressBar mUpdateProgress;
    private ConstraintLayout mTopBar;
    private ConstraintLayout mBottomBar;

    // переменная адаптера и хранения данных списка
    private ArrayAdapter<String[]> mBrowserListAdapter;
    /**
     * Backing list handed to BrowserAdapter; add and clear on the adapter change this same list,
     * and getItem reads it directly.
     */
    private ArrayList<String[]> mBrowserListItems;

    /**
     * Base page URL built from the host and port passed in the Intent; requestBrowserUpdate
     * appends "?path=" to it when a path is known.
     */
    private String mBrowserURL;
    /**
     * Path of the folder now shown, or null for the default page or after a file was opened; null
     * makes the next request go to mBrowserURL without a path.
     */
    private String mCurrentPath;
    /**
     * Path taken from the page's first link, used by the up button and by every ".." row; it is ""
     * when that link ends in "?path=".
     */
    private String mFolderUpPath;

    /**
     * Current search text; the empty string matches every name because String.contains("") is
     * true.
     */
    private String mSearchString = "";
    /**
     * Retry count for the request in flight, reset to 0 on success and after the last failed
     * retry.
     */
    private int mConnectCounter = 0;
    /**
     * Set after all retries fail, so the next request shows the "trying" title while it waits.
     */
    private boolean isCantConnect = false;

    // при попытке подключения к MPC-HC/BE отправляет запрос на "http://ip_адрес:порт/browser.html",
    // ответ парсится с помощью библиотеки Jsoup

    // ключи настроек
    private static final String PREFS_SORTING = "sorting";
    private static final String PREFS_EXTENSIONS = "extensions";
    private static final String PREFS_SUPPORTED = "supported";
    private static final String PREFS_FULL_FILENAME = "full_filename";

    // общий путь
    private static final String SAVE_PATH = "save_path";

    // типы "пунктов" файлового менеджера, от которых будет зависить установка иконки в браузерном списке
    // внутренние
    private static final String TYPE_FOLDER = "Directory";
    private static final String TYPE_VIDEO = "VIDEO";
    private static final String TYPE_AUDIO = "AUDIO";
    private static final String TYPE_IMAGE = "IMAGE";
    private static final String TYPE_DOCUMENT = "DOCUMENT";
    private static final String TYPE_SUBTITLE = "SUBTITLE";
    private static final String TYPE_OTHER = "OTHER";
    // для кнопки возврата назад
    private static final String TYPE_BACK = "BACK";
    /**
     * Extension lists are upper case because lookups use
     * FilenameUtils.getExtension(name).toUpperCase(); for example "Clip.mkv" gives "MKV" and
     * matches SUPPORTED_VIDEO.
     */
    private static final ArrayList<String> SUPPORTED_IMAGE = new ArrayList<>(
            Arrays.asList("JPEG", "JPG", "GIF", "PNG", "BMP"));
    // список расширений видео
    private static final ArrayList<String> SUPPORTED_VIDEO = new ArrayList<>(
            Arrays.asList("AVI", "MPG", "MPG", "MPEG", "MPE", "M1V", "M2V", "MPV2", "MP2V", "PVA", "EVO", "M2P",
                    "TS", "TP", "TRP", "M2T", "M2TS", "MTS", "REC", "SSIF", "VOB", "IFO", "MKV", "MK3D", "WEBM",
                    "MP4", "M4V", "MP4V", "MPV4", "HDMOV", "MOV", "3GP", "3GPP", "3GA", "3G2", "3GP2",
                    "FLV", "F4V", "OGM", "OGV", "RM", "RMVB", "RT", "RAM", "RPM", "RMM", "RP", "SMI", "SMIL", "WMV",
                    "WMP", "WM", "ASF", "SMK", "BIK", "FLI", "FLC", "FLIC", "DSM", "DSV", "DSA", "DSS", "IVF", "SWF",
                    "DIVX", "AMV", "MXF", "MPLS", "BDMV"
            ));
    private static final ArrayList<String> SUPPORTED_AUDIO = new ArrayList<>(
            Arrays.asList("AC3", "DTS", "DTSHD", "DTSMA", "AIF", "AIFC", "AIFF", "ALAC", "AMR", "APE", "APL", "AU", "SND",
                    "CDA", "FLAC", "M4A", "M4B", "M4R", "AAC", "MID", "MIDI", "RMI", "MKA", "MP3", "MPA",
                    "MP2", "M1A", "M2A", "MPC", "OFR", "OFS", "OGG", "OGA", "OPUS", "RA", "TAK",
                    "TTA", "WAV", "WMA", "WV", "AOB", "MLP", "THD",
                    "MPL", "SPX", "CAF", "ASX", "M3U", "M3U8", "PLS", "WVX", "WMX", "MPCPL"
            ));
    // вспомогательный ArrayList
    private static final ArrayList<String> UNSUPPORTED_SUBTITLE = new ArrayList<>(
            Arrays.asList("SUB", "ASS", "SSA", "SRT")
    );
    /**
     * Document and subtitle extensions only decide the icon and label; they are not added to
     * SUPPORTED_FORMATS.
     */
    private static final ArrayList<String> UNSUPPORTED_DOCUMENT = new ArrayList<>(
            Arrays.asList("PDF", "DJVU", "DOC", "XLS", "DOCX", "XLSX", "TXT")
    );

    /**
     * Filled in onCreate from the image, video and audio lists, and read when the supported-only
     * setting filters files.
     */
    private static ArrayList<String> SUPPORTED_FORMATS = new ArrayList<>();

    // константы индексов данных всего списка; [i][3] - путь до файла
    private static final int NAME = 0;	// используется
    /**
     * Each row is a String[6] indexed by these constants; SLINE holds "true" for a collapsed
     * single-line row and "false" for one that shows type, extension and size.
     */
    private static final int TYPE = 1;	// используется
    private static final int EXT = 2;	// используется
    private static final int PATH = 3;	// используется
    private static final int SIZE = 4;	// используется
    private static final int SLINE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        mLocationLabel = findViewById(R.id.textBrowserTitle);
        mFolderUpButton = findViewById(R.id.btnBrowserFolderUp);
        mSearchOpenButton = findViewById(R.id.btnBrowserSearchOpen);
        mSearchCloseButton = findViewById(R.id.btnBrowserSearchClose);
        mSearchTextEdit = findViewById(R.id.plBrowserSearch);
        mBrowserList = findViewById(R.id.browserListBrowser);
        mSwipeRefresh = findViewById(R.id.refreshSwipeBrowser);
        mUpdateProgress = findViewById(R.id.progressBrowserUpdate);
        mTopBar = findViewById(R.id.layoutBrowserTopBar);
        mBottomBar = findViewById(R.id.layoutBrowserBottomBar);

        // The bar backgrounds follow isDarkTheme() from BaseActivity, picking the dark or light
        // bordered drawable.
        mTopBar.setBackground(getResources().getDrawable(isDarkTheme() ? R.drawable.dark_top_w_border : R.drawable.top_w_border));
        mBottomBar.setBackground(getResources().getDrawable(isDarkTheme() ? R.drawable.dark_bottom_w_border : R.drawable.bottom_w_border));

        Intent intent = getIntent();

        // Each setting falls back to a boolean resource when nothing is stored under its key; they
        // are read once here, so later changes show only in a new activity instance.
        isExtensionOn = getPreferences().getBoolean(PREFS_EXTENSIONS, getResources().getBoolean(R.bool.default_hide_extensions));
        isSupportedOnly = getPreferences().getBoolean(PREFS_SUPPORTED, getResources().getBoolean(R.bool.default_hide_unsupported));
        isWindowsSorting = getPreferences().getBoolean(PREFS_SORTING, getResources().getBoolean(R.bool.default_windows_sorting));
        isFullFileNameOn = getPreferences().getBoolean(PREFS_FULL_FILENAME, getResources().getBoolean(R.bool.default_full_filename));

        // Host and port come as Intent extras from the launching screen; if one is missing it goes
        // into the URL as the text "null".
        String host = intent.getStringExtra("current_url");
        String port = intent.getStringExtra("current_port");
        mQueue = Volley.newRequestQueue(this);

        // Объявление путей для получения списка элементов файлового менеджера
        mBrowserURL = "http://" + host + ":" + port + "/browser.html";

        // The backing list must exist before the adapter is built, because BrowserAdapter's
        // constructor passes mBrowserListItems to ArrayAdapter.
        mBrowserListItems = new ArrayList<>();
        mBrowserListAdapter = new BrowserAdapter(mBrowserList.getContext());
        mBrowserList.setAdapter(mBrowserListAdapter);

        mFoldersList = new ArrayList<>();
        mFilesList = new ArrayList<>();

        // SUPPORTED_FORMATS is static, so these calls add to whatever it held before this
        // onCreate.
        SUPPORTED_FORMATS.addAll(SUPPORTED_IMAGE);
        SUPPORTED_FORMATS.addAll(SUPPORTED_VIDEO);
        SUPPORTED_FORMATS.addAll(SUPPORTED_AUDIO);

        // в случае если текст не будет помещаться на одной строке, то он прокручивается
        mLocationLabel.setMovementMethod(new ScrollingMovementMethod());

        // обновление списка свайпом вниз
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doClickVibration();
                // The swipe spinner stops at once; mUpdateProgress shows the load instead, and the
                // refresh reloads mCurrentPath as a folder.
                mSwipeRefresh.setRefreshing(false);
                requestBrowserUpdate(mCurrentPath, true);
            }
        });

        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mFolderUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                // Opens the parent path as a folder; while a request runs this button is not
                // clickable, which is set at the start of requestBrowserUpdate.
                requestBrowserUpdate(mFolderUpPath, true);
            }
        });

        // вспомогательный метод для функции поиска папок и файлов
        mSearchOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                // Показ поисковой строки, скрытие заголовка последней открытой директории
                mSearchOpenButton.setVisibility(View.INVISIBLE);
                mSearchCloseButton.setVisibility(View.VISIBLE);
                mLocationLabel.setVisibility(View.INVISIBLE);
                mSearchTextEdit.setVisibility(View.VISIBLE);
                // Focus is requested before showSoftInput, so the keyboard opens for the search
                // field.
                mSearchTextEdit.requestFocus();
                mImm.showSoftInput(mSearchTextEdit, 0);
                mBrowserListAdapter.notifyDataSetChanged();
            }
        });

        mSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                // Убрать поисковую строку, вернуть полный список, отобразить снова "последнюю" директорию
                mSearchCloseButton.setVisibility(View.INVISIBLE);
                mSearchOpenButton.setVisibility(View.VISIBLE);
                mSearchTextEdit.setVisibility(View.INVISIBLE);
                mLocationLabel.setVisibility(View.VISIBLE);
                mSearchString = "";
                mSearchTextEdit.setText("");
                mSearchTextEdit.clearFocus();
                mImm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);
                // если кнопка наверх видна, добавляем пункт возврата
                mBrowserListAdapter.clear();
                // The ".." row is only rebuilt while the up button is visible, which
                // requestBrowserUpdate sets for every folder other than the root.
                if (mFolderUpButton.getVisibility() == View.VISIBLE) {
                    String[] back = {
                            "..",
                            TYPE_BACK,
                            null,
                            mFolderUpPath,
                            null,
                            "true"};
                    mBrowserListAdapter.add(back);
                }
                // Folders are added before files, so folders stay at the top just as in
                // requestBrowserUpdate.
                mBrowserListAdapter.addAll(mFoldersList);
                mBrowserListAdapter.addAll(mFilesList);
                mBrowserListAdapter.notifyDataSetChanged();
            }

        });

        // Важный метод для реализации функции поиска файлов / папок
        mSearchTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText("") made by the close button; it
                // clears the adapter and adds back each folder and file whose name contains the
                // text, ignoring case, e.g. "ep" matches "Episode 1.mkv".
                mSearchString = mSearchTextEdit.getText().toString();
                mBrowserListAdapter.clear();
                if (mFolderUpButton.getVisibility() == View.VISIBLE) {
                    String[] back = {
                            "..",
                            TYPE_BACK,
                            null,
                            mFolderUpPath,
                            null,
                            "true"};
                    mBrowserListAdapter.add(back);
                }
                for (String[] folder : mFoldersList) {
                    if (folder[NAME].toUpperCase().contains(mSearchString.toUpperCase())) {
                        mBrowserListAdapter.add(folder);
                    }
                }
                for (String[] file : mFilesList) {
                    if (file[NAME].toUpperCase().contains(mSearchString.toUpperCase())) {
                        mBrowserListAdapter.add(file);
                    }
                }
                mBrowserListAdapter.notifyDataSetChanged();
            }
        });

        // Переход по пункту списка: папка или файл
        mBrowserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                doClickVibration();
                // The ".." row has TYPE_BACK, and it opens a folder too.
                String type = mBrowserListAdapter.getItem(i)[TYPE];
                boolean isFolder = type.equals(TYPE_FOLDER) || type.equals(TYPE_BACK);
                requestBrowserUpdate(mBrowserListAdapter.getItem(i)[PATH], isFolder);
            }
        });

        // Изменение отображения на краткий/полный
        mBrowserList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                doClickVibration();
                // The row array is changed in place, so the new SLINE value stays with the item
                // and getView restores it when the row is redrawn or recycled.
                String[] item = mBrowserListAdapter.getItem(i);
                TextView name = view.findViewById(R.id.itemName);
                TextView type = view.findViewById(R.id.textType);
                TextView ext = view.findViewById(R.id.textExt);
                TextView size = view.findViewById(R.id.textSize);

                // The ".." row has no type, extension or size to show, so a long press on it does
                // nothing but vibrate.
                if (!item[TYPE].equals(TYPE_BACK)) {
                    int visibility = type.getVisibility();
                    if (visibility == View.GONE) {
                        type.setVisibility(View.VISIBLE);
                        ext.setVisibility(View.VISIBLE);
                        size.setVisibility(View.VISIBLE);
                        if (!isFullFileNameOn){
                            name.setSingleLine(false);
                        }
                        // "false" marks the row as expanded; when isFullFileNameOn is set the name
                        // is already multi-line and only the detail views are toggled.
                        item[SLINE] = "false";
                    } else {
                        type.setVisibility(View.GONE);
                        ext.setVisibility(View.GONE);
                        size.setVisibility(View.GONE);
                        if (!isFullFileNameOn){
                            name.setSingleLine(true);
                        }
                        item[SLINE] = "true";
                    }
                }

                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        // onResume also runs after onCreate, so this loads the first listing; then mCurrentPath is
        // null and the page without a path is requested.
        super.onResume();
        // передаем путь, в который переходил пользователь с помощью браузера
        requestBrowserUpdate(mCurrentPath, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further responses reach this activity.
        mQueue.stop();
    }

    // получение списка файлов с помощью объекта Jsoup и RequestQueue
    private void requestBrowserUpdate(final String path, final boolean is_folder) {

        // Search and up are blocked until the response arrives; only the success listener makes
        // them clickable again.
        mSearchOpenButton.setClickable(false);
        mFolderUpButton.setClickable(false);
        mUpdateProgress.setVisibility(View.VISIBLE);

        // A null path gives the default page; otherwise the path is appended as given, e.g.
        // "D:\Movies" gives ".../browser.html?path=D:\Movies".
        String browser_url = path == null ? mBrowserURL : mBrowserURL + "?path=" + path;
        // выводим надпись при подключении
        if (isCantConnect) {
            mLocationLabel.setText(R.string.browser_title_trying);
        }

        StringRequest browserRequest = new StringRequest(Request.Method.GET, browser_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The page is taken to hold a first <td> whose text, from the eleventh
                        // character on, is the location title, and <a> links whose parent cell is
                        // followed by a type cell and then a size cell.
                        Document document = Jsoup.parse(response);

                        Elements links = document.select("a");		// все ссылки (все теги <a>)
                        Elements td = document.select("td");				// все ячейки (все теги <td>)

                        // The split argument is a regex, so "/?" means an optional slash and "?"
                        // is not matched: "browser.html?path=C:\Video" splits into "browser.html?"
                        // and "C:\Video". A link ending in "?path=" gives a one-element array,
                        // because split drops trailing empty strings, so that case is caught first
                        // and yields "".
                        String up_link = links.first().attr("href");	// путь "вверх"

                        // обработка надписи над списком
                        String title = td.first().text().substring(10);

                        // запоминаем путь "вверх"
                        mFolderUpPath = up_link.endsWith("?path=") ? "" : up_link.split("/?path=")[1];
                        // Both source lists and the adapter are cleared before rebuilding, so
                        // entries from the previous folder never mix in.
                        mFilesList.clear();
                        mFoldersList.clear();
                        mBrowserListAdapter.clear();

                        // скрываем кнопку "вверх" (т.к. у корня нет пути "вверх")
                        if (title.equals("Root")) {
                            // In the root listing the first link is not removed, so it goes
                            // through the loop below as an ordinary entry.
                            mFolderUpButton.setVisibility(View.INVISIBLE);
                            mLocationLabel.setText(R.string.browser_title_root);

                        } else {
                            String[] back = {
                            		"..",
                            		TYPE_BACK,
                            		null,
                            		mFolderUpPath,
                            		null,
                            		"true"};
                            // The first link is removed in this branch only, so the up link does
                            // not also show as an item after the ".." row.
                            mBrowserListAdapter.add(back);
                            mFolderUpButton.setVisibility(View.VISIBLE);
                            mLocationLabel.setText(title);
                            mLocationLabel.scrollTo(0,0);

                            // удаляем служебную ссылку на путь "вверх"
                            links.remove(0);
                        }

                        for (Element element : links) {

                            // The type comes from the cell after the link's own cell and the size
                            // from the cell after that; folders are recognised only when the type
                            // text equals "Directory".
                            String name = element.text();					// берем имя файла
                            // сдвигаем на соседний элемент, в котором хранится информация о типе файла
                            String type = element.parent().nextElementSibling().text();
                            String ext = null;
                            String size = element.parent().nextElementSibling().nextElementSibling().text();
                            // The same regex split as for the up link gives the path after
                            // "path=", which becomes the row's PATH and later the request's path
                            // parameter.
                            String link = element.attr("href").split("/?path=")[1];	// берем путь до файла/папки
                            String[] item;

                            if (type.equals(TYPE_FOLDER)) {

                                item = new String[6];

                                item[NAME] = name;
                                item[TYPE] = type;
                                item[EXT] = ext;		// для папок нет расширения
                                item[PATH] = link;	// путь до папки
                                item[SIZE] = size;
                                item[SLINE] = "true";

                                mFoldersList.add(item);

                            } else {

                                // A name without a dot gives an empty extension, which matches no
                                // list and so yields TYPE_OTHER, or is dropped when only supported
                                // files are wanted.
                                ext = FilenameUtils.getExtension(name).toUpperCase();
                                // When the setting is on, a file is kept only if its extension is
                                // in SUPPORTED_FORMATS.
                                if (isSupportedOnly) {
                                    if (SUPPORTED_FORMATS.contains(ext)) {
                                        item = new String[6];

                                        // Audio is tested first, then video, image, document and
                                        // subtitle, so an extension in more than one list takes
                                        // the first match; anything else stays TYPE_OTHER.
                                        String final_type = TYPE_OTHER;
                                        // разбиваем на 6 типов - музыка, видео, изображение, документ, субтитры, "другое"
                                        if (SUPPORTED_AUDIO.contains(ext)) {
                                            final_type = TYPE_AUDIO;
                                        } else {
                                            if (SUPPORTED_VIDEO.contains(ext)) {
                                                final_type = TYPE_VIDEO;
                                            }  else {
                                                if (SUPPORTED_IMAGE.contains(ext)) {
                                                    final_type = TYPE_IMAGE;
                                                } else {
                                                    if (UNSUPPORTED_DOCUMENT.contains(ext)) {
                                                        final_type = TYPE_DOCUMENT;
                                                    } else {
                                                        if (UNSUPPORTED_SUBTITLE.contains(ext)) {
                                                            final_type = TYPE_SUBTITLE;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        item[NAME] = name;
                                        item[TYPE] = final_type;
                                        item[EXT] = ext;
                                        item[PATH] = link; // путь до файла
                                        item[SIZE] = size;
                                        item[SLINE] = "true";

                                        mFilesList.add(item);
                                    }
                                } else {
                                    // With the setting off every file is kept and classified by
                                    // the same chain as above.
                                    item = new String[6];

                                    String final_type = TYPE_OTHER;
                                    // разбиваем на 6 типов - музыка, видео, изображение, документ, субтитры, "другое"
                                    if (SUPPORTED_AUDIO.contains(ext)) {
                                        final_type = TYPE_AUDIO;
                                    } else {
                                        if (SUPPORTED_VIDEO.contains(ext)) {
                                            final_type = TYPE_VIDEO;
                                        }  else {
                                            if (SUPPORTED_IMAGE.contains(ext)) {
                                                final_type = TYPE_IMAGE;
                                            } else {
                                                if (UNSUPPORTED_DOCUMENT.contains(ext)) {
                                                    final_type = TYPE_DOCUMENT;
                                                } else {
                                                    if (UNSUPPORTED_SUBTITLE.contains(ext)) {
                                                        final_type = TYPE_SUBTITLE;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    item[NAME] = name;
                                    item[TYPE] = final_type;
                                    item[EXT] = ext;
                                    item[PATH] = link; // путь до файла
                                    item[SIZE] = size;
                                    item[SLINE] = "true";

                                    mFilesList.add(item);
                                }
                            }
                        }

                        // Folders and files are sorted separately, so folders stay ahead of files;
                        // without this setting the order is the page's own.
                        if (isWindowsSorting) {
                            Collections.sort(mFoldersList, naturalComparator());
                            Collections.sort(mFilesList, naturalComparator());
                        }

                        // добавляем элементы, подходящие под строку поиска
                        for (String[] folder : mFoldersList) {

                            // A row whose name is empty is always kept, and any other row needs
                            // the current search text in its name, so an open search stays applied
                            // after a refresh or a move to another folder.
                            if (folder[NAME].isEmpty() || folder[NAME].toUpperCase()
                            		.contains(mSearchString.toUpperCase())) {
                            	mBrowserListAdapter.add(folder);
                            }
                        }

                        for (String[] file : mFilesList) {

                            if (file[NAME].isEmpty() || file[NAME].toUpperCase()
                            		.contains(mSearchString.toUpperCase())) {
                                mBrowserListAdapter.add(file);
                            }
                        }

                        mBrowserListAdapter.notifyDataSetChanged();

                        // возвращаем список на 1 позицию (вверх)
                        if (is_folder) {
                            // Only folder requests scroll back to the top and set mCurrentPath;
                            // after a file request mCurrentPath becomes null, so the next refresh
                            // or resume asks for the page without a path.
                            mBrowserList.setSelection(0);
                        }

                        // запоминаем текущий путь запроса, если это папка
                        mCurrentPath = is_folder ? path : null;

                        mSearchOpenButton.setClickable(true);
                        mFolderUpButton.setClickable(true);
                        mUpdateProgress.setVisibility(View.INVISIBLE);

                        // Success resets the retry state, so the next failure again gets the full
                        // number of retries.
                        mConnectCounter = 0;
                        isCantConnect = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each retry calls requestBrowserUpdate again with the same path and flag,
                        // so the counter counts attempts across those calls; from 0 it allows four
                        // retries before the else branch.
                        if (mConnectCounter < CONNECTION_QUANTITY) {
                            mConnectCounter++;
                            requestBrowserUpdate(path, is_folder);
                        } else {
                            // After the last retry the list is emptied and isCantConnect is set,
                            // so the next request first shows the "trying" title.
                            mLocationLabel.setText(R.string.browser_title_cant);
                            mBrowserListAdapter.clear();
                            mConnectCounter = 0;
                            mUpdateProgress.setVisibility(View.INVISIBLE);
                            isCantConnect = true;
                        }
                    }
                }){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Overrides Volley's default decoding, which reads the charset from the response
                // headers, so the body is always decoded as UTF-8 whatever the server declares.
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Cache headers are still parsed from the response, so Volley's caching follows
                // what the server sends.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // The request runs on Volley's worker threads, and both listeners are called back on the
        // main thread, where the views are changed.
        mQueue.add(browserRequest);
    }

    /**
     * Formats the size cell text: the last character is dropped and the rest is parsed as an int,
     * so that part must fit in an int; an empty cell gives an empty string.
     */
    protected String humanReadableSize(String size) {

    	if (size.isEmpty()) {

    		return "";
    	}

        // Because the last character is dropped, level equals the number of digits parsed, and it
        // picks the unit.
        int level = size.length() - 1;
        float value = Integer.parseInt(size.substring(0, size.length() - 1));

        // Up to three digits the number is shown as is in kilobytes, e.g. "512K" becomes "512"
        // plus the kb string.
        if (level < 4) {

            return String.format("%s %s", (int) value, getResources().getString(R.string.kb));
        }

        // Four to six digits are divided by 1024, e.g. "1536K" gives 1536 / 1024 = 1.5 MB, and
        // "1000K" gives 0.977 MB.
        if (level < 7) {

        	value /= 1024;
            return String.format("%s %s", formatSize(value), getResources().getString(R.string.mb));
        }

    	// Seven or more digits are divided by 1048576, e.g. "1234567K" gives about 1.1773, shown
    	// as 1.18 GB.
    	value /= 1048576;
        return String.format("%s %s", formatSize(value), getResources().getString(R.string.gb));
    }

    /**
     * Rounds to three significant digits, half up, and prints without exponent: 1.1773 gives
     * "1.18", and 1023.9 gives 1.02E+3, printed as "1020".
     */
    public static String formatSize(double value) {

    	MathContext mathContext = new MathContext(3, RoundingMode.HALF_UP);
        return new BigDecimal(value, mathContext).toPlainString();
    }

    /**
     * Compares rows by NAME only, using WindowsExplorerStringComparator; requestBrowserUpdate
     * applies it to folders and files separately.
     */
    private Comparator<String[]> naturalComparator() {

        return new Comparator<String[]>() {

            // One comparator instance is made per naturalComparator() call and shared by all
            // comparisons in that sort.
            private final Comparator<String> NATURAL_SORT = new WindowsExplorerStringComparator();

            @Override
            public int compare(String[] o1, String[] o2) {

                return NATURAL_SORT.compare(o1[NAME], o2[NAME]);
            }
        };
    }

    // Адаптер, отображающий элементы списка
    private class BrowserAdapter extends ArrayAdapter<String[]> {

        public BrowserAdapter(Context context) {

            // Passing mBrowserListItems makes the adapter's add, addAll and clear work on the same
            // list that getItem reads.
            super(context, R.layout.browser_list_item, mBrowserListItems);
        }

        /**
         * Reads the backing list by position, so callers get the same array that is stored, and
         * changes to it such as SLINE last.
         */
        @Override
        public String[] getItem(int position) {

            return mBrowserListItems.get(position);
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {

            String[] item = getItem(position);

            // создаём view, если нет переиспользуемого
            if (view == null) {

                // Rows are inflated without a parent and reused when the ListView passes an old
                // view, so every view state below is set again on each call.
                view = LayoutInflater.from(getContext()).inflate(R.layout.browser_list_item, null);
            }

            final TextView name = view.findViewById(R.id.itemName);
            final ImageView image_type = view.findViewById(R.id.imageType);
            final TextView type = view.findViewById(R.id.textType);
            final TextView ext = view.findViewById(R.id.textExt);
            final TextView size = view.findViewById(R.id.textSize);

            // With full file names on, the name is always multi-line, and SLINE then only hides or
            // shows the detail views.
            if (isFullFileNameOn){
                name.setSingleLine(false);
            }

            // SLINE is stored as text, so parseBoolean reads "true" as collapsed and anything
            // else, including null, as expanded.
            if (Boolean.parseBoolean(item[SLINE])){
                if (!isFullFileNameOn){
                    name.setSingleLine(true);
                }
                type.setVisibility(View.GONE);
                ext.setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            } else {
                if (!isFullFileNameOn){
                    name.setSingleLine(false);
                }
                type.setVisibility(View.VISIBLE);
                ext.setVisibility(View.VISIBLE);
                size.setVisibility(View.VISIBLE);
            }

            // Folder and ".." rows never call humanReadableSize, because their SIZE either is not
            // shown or is null.
            if (item[TYPE].equals(TYPE_FOLDER)) {

                name.setText(item[NAME]);
                type.setText(getResources().getString(
                        R.string.browser_item_type, getString(R.string.browser_type_folder)));
                ext.setText("");
                size.setText("");
                image_type.setImageResource(R.drawable.icon_type_folder);

            } else if (item[TYPE].equals(TYPE_BACK)) {
            	name.setText(item[NAME]);
            	type.setText("");
                ext.setText("");
                size.setText("");
            	image_type.setImageResource(R.drawable.icon_browser_folderup3);

            } else {

                // When isExtensionOn is set the name is shown without its extension, e.g.
                // "Clip.mkv" as "Clip"; the EXT line still shows "MKV".
                name.setText(!isExtensionOn ? item[NAME] : FilenameUtils.getBaseName(item[NAME]));
                type.setText(getResources().getString(R.string.browser_item_type, item[TYPE]));
                ext.setText(getResources().getString(R.string.browser_item_ext, item[EXT]));
                // Only file rows reach humanReadableSize, so their SIZE must be the size cell text
                // taken from the page.
                size.setText(getResources().getString(R.string.browser_item_size, humanReadableSize(item[SIZE])));

                // The generic type text set above is replaced by a localised label and icon for
                // each known type; TYPE_OTHER uses the server_list drawable.
                if (item[TYPE].equals(TYPE_AUDIO)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_audio)));
					image_type.setImageResource(R.drawable.icon_type_audio);
                } else if (item[TYPE].equals(TYPE_VIDEO)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_video)));
					image_type.setImageResource(R.drawable.icon_type_video);

                } else if (item[TYPE].equals(TYPE_IMAGE)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_image)));
					image_type.setImageResource(R.drawable.icon_type_image);
                } else if (item[TYPE].equals(TYPE_DOCUMENT)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_doc)));
					image_type.setImageResource(R.drawable.icon_type_document);
                } else if (item[TYPE].equals(TYPE_SUBTITLE)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_subs)));
					image_type.setImageResource(R.drawable.icon_type_subs);
                } else if (item[TYPE].equals(TYPE_OTHER)) {
					type.setText(getResources().getString(R.string.browser_item_type, getString(R.string.browser_type_other)));
					image_type.setImageResource(R.drawable.server_list);
                }

            }

            return view;
        }
    }
}
