/*
 * Holds the shared strings, tags, intent actions and resource ids that the app uses to read the
 * backend config, find fragments and route intents. Most values are plain literals. The storage
 * URLs are concatenated from BACKEND_APP_ID, and the layout and menu fields copy ids from the
 * generated R class, so changing BACKEND_APP_ID moves every storage path.
 */
package com.bralezo.ecommerce.affiliates;

public class Constants {
    //Application ID
    public static final String BACKEND_APP_ID = "fotografia";

    public static final String BACKEND_URL = "https://backend.example";

    // JSON Attributes
    public static final String MENU_EXTRA1 = "menuExtra1Url";
    /**
     * MENU_EXTRA1 to MENU_EXTRA3 name OPTIONS entries holding URLs; MainActivity shows each drawer
     * link only when its URL is non-empty and opens it in a buy fragment.
     */
    public static final String MENU_EXTRA2 = "menuExtra2Url";
    public static final String MENU_EXTRA3 = "menuExtra3Url";
    public static final String HOTMART_BUY_URL = "hotmartBuyUrl";
    public static final String WEBINAR_API_KEY = "apiKey";
    public static final String WALLPAPER_ID = "wallpaper";
    public static final String WALLPAPER_COUNT = "wallpapercount";
    public static final String SUBSCRIBE_VIDEO_ID = "subscribeVideoId";
    /**
     * Read from OPTIONS by MainActivity's share entry; an empty text makes sharing do nothing.
     */
    public static final String APP_SHARE_TEXT = "shareAppText";
    /**
     * MainActivity lowercases this OPTIONS value and compares it with "webinapp", so "WebinApp"
     * also selects webinars as the home screen; any other value selects the main menu.
     */
    public static final String APP_MODE = "appMode";
    public static final String TIME_BETWEEN_INTERSTITIAL = "timeBetweenInterstitial";

    // URL's
    public static final String CLOUD_STORAGE_URL =
            "http://storage.example/shop/hotmart/verticals/"+ BACKEND_APP_ID;
    /**
     * Built on CLOUD_STORAGE_URL, which already ends in BACKEND_APP_ID, so this path is specific
     * to the app id.
     */
    public static final String MAILCHIMP_LIST = CLOUD_STORAGE_URL + "/mailchimpList.html";
    /**
     * A String.format pattern with two %s placeholders, so callers must supply both arguments.
     */
    public static final String TEST_URL = CLOUD_STORAGE_URL + "/testform_%s_%s.html";

    public static final String LESSONS_FILE_DEBUG ="config_dev.json";
    public static final String LESSONS_FILE = "config_v1.json";

    // Fragment tags
    public static final String WELCOME_FRAGMENT = "WELCOME_FRAGMENT";
    /**
     * Fragment tags are passed to Utils.OpenFragmentWithTag and later looked up with
     * findFragmentByTag; a lookup finds a fragment only under the exact tag it was added with.
     */
    public static final String MAIN_MENU_FRAGMENT = "MAIN_MENU_FRAGMENT";
    public static final String LESSON_VIEWER_FRAGMENT = "LESSONS_VIEWER";
    public static final String PROFILE_FRAGMENT = "PROFILE";
    public static final String HOTMART_BUY_FRAGMENT = "HOTMART_BUY";
    /**
     * MainActivity adds its WelcomeFragment under this tag rather than WELCOME_FRAGMENT, and looks
     * it up by this same tag.
     */
    public static final String CV_FRAGMENT = "CV_FRAGMENT";
    public static final String INTERSTITIAL_FRAGMENT = "INTERSTITIAL";
    public static final String INTERSTITIAL_OFFERS = "INTERSTITIAL_OFFERS";
    public static final String INTERSTITIAL_GO = "INTERSTITIAL_GO";

    // Intent actions
    public static final String INTENT_ACTION_SHOW = "ShowLesson";
    /**
     * Holds the same string as the literal "lessonId" that MainActivity reads for a local push, so
     * every lesson intent uses one extra key.
     */
    public static final String INTENT_EXTRA_LESSON_IDX = "lessonId";
    public static final String INTENT_LOCAL_PUSH = "ShowAndPlayLesson";
    /**
     * MainActivity ignores this action in webinapp mode; otherwise it plays the lesson like
     * ShowLesson.
     */
    public static final String INTENT_WEBINAR_SHOW= "ShowWebinar";

    // Domain model
    public static final int VISIBILITY_NUMBER_TEXT_LESSON = 8;
    public static final String IMAGES_FOLDER = "images";
    public static final String IMAGE_FILE_FORMAT = "jpg";

    // Layouts
    public static final int LAYOUT_MAIN_ACTIVITY = R.layout.activity_main;
    public static final int LAYOUT_CV = R.layout.fragment_cv;
    public static final int LAYOUT_TEST_DETAILS = R.layout.fragment_test_lesson;
    public static final int LAYOUT_TEXT_DETAILS = R.layout.fragment_text_details;
    public static final int LAYOUT_LESSON_DETAILS = R.layout.fragment_lesson_details;
    public static final int LAYOUT_LESSONS = R.layout.fragment_lessons;
    public static final int LAYOUT_LESSONS_VIEWER = R.layout.fragment_lessons_viewer;
    public static final int LAYOUT_LISTVIEW_ROW_LESSON = R.layout.listview_row_lesson;
    public static final int LAYOUT_LISTVIEW_ROW_TEST = R.layout.listview_row_test;
    public static final int LAYOUT_LISTVIEW_ROW_WEBINAR = R.layout.listview_row_webinar;
    public static final int LAYOUT_LISTVIEW_HEADER = R.layout.listview_header;
    public static final int LAYOUT_VIDEO_PLAYER = R.layout.videoplayer;
    public static final int LAYOUT_INTERSTITIAL_GO = R.layout.fragment_interstitial_go;
    public static final int LAYOUT_INTERSTITIAL_OFFERS = R.layout.fragment_interstitial_offers;
    public static final int LAYOUT_WEB_VIEW = R.layout.fragment_webview;
    public static final int LAYOUT_MAIN_MENU = R.layout.fragment_main_menu;
    public static final int LAYOUT_ACTIVITY_TEST = R.layout.fragment_test_text;
    public static final int LAYOUT_ACTIVITY_ATTACHMENT = R.layout.activity_attachment;
    public static final int LAYOUT_FRAGMENT_ATTACHMENT = R.layout.fragment_attachment;
    public static final int LAYOUT_GALERY_ATTACHMENT = R.layout.activity_attachment_gallery_view;
    public static final int LAYOUT_WEBINAR = R.layout.fragment_webinar;
    public static final int LAYOUT_HOTMART_BUY = R.layout.fragment_hotmart_buy;
    public static final int LAYOUT_PROFILE = R.layout.fragment_profile;
    public static final int LAYOUT_SUBSCRIBE = R.layout.fragment_subscribe;
    public static final int LAYOUT_INFO_DISPLAY = R.layout.fragment_info_display;
    public static final int LAYOUT_WELCOME = R.layout.fragment_welcome;

    /**
     * A menu resource rather than a layout, which MainActivity inflates into the navigation
     * drawer.
     */
    public static final int LAYOUT_ACTIVITY_MAIN_MENU = R.menu.activity_main_drawer;
}
