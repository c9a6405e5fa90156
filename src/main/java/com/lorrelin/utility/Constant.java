/*
 * Gathers the app's shared values in one static class. These are run-time switches, folder
 * locations on external storage, and the fixed strings and integers used as JSON and Intent keys,
 * SQLite table and column names, server endpoint pieces and status codes. The folder fields are
 * first set to paths under the shared-storage root when the class loads. initialFolderPath later
 * rewrites most of them under the app's own external files directory, so a path read before that
 * call names the old place. Several constants share one text or number, so an equality check
 * cannot tell which constant produced a value.
 */
package com.lorrelin.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Declares only static members and no constructor, so Java supplies a public no-argument one. An
 * instance would carry no state; every member is reached through the class name.
 */
public class Constant {

    /**
     * Public, static and not final, so any code can set it at run time, and later reads anywhere
     * in the process see the new value. Because it is not a constant variable, the compiler never
     * inlines it, and each check reads the field itself. Every switch in this group starts false.
     */
    public static boolean prizeDebug = false;
    public static boolean newsDialogDebug = false;
    public static boolean gpsDebug = false;
    public static boolean gpsGameContentDebug = false;
    public static boolean gpsPlayGameFirstStageDebug = false;
    public static boolean paymentDebug = false;
    public static boolean nearGameDebug = false;
    public static boolean talkbackDebug = false;
    public static boolean stageDebug = false;
    public static boolean arDebug = false;
    public static boolean scheduleDebug = false;
    public static boolean timerAdDebug = false;
    public static boolean antiCheatDebug = false;
    /**
     * Nothing in this class reads any of these switches. Assigning one has an effect only through
     * whatever code tests it, and the value lasts until the process ends, because nothing here
     * saves or reloads it.
     */
    public static boolean sqliteLogDebug = false;
    public static boolean firstTimeTutorialDebug = false;

    /**
     * Made the same way as the debug switches: mutable, static and false until some code assigns
     * it. Unlike the final keys below, its current value is shared by every reader in the process.
     */
    public static boolean createGameRecognitionResult = false;

    /**
     * Runs at class load and reads Constant.NULL_STRING, which is declared far below. The compiler
     * accepts this qualified forward reference, and because NULL_STRING is a compile-time constant
     * its text is inlined here, so the parse sees null_string rather than a null. Uri.parse does
     * no validation and gives a relative Uri with no scheme. Android's Uri.equals compares string
     * forms, so any Uri parsed from the same text equals this one.
     */
    public static final Uri NULL_URI = Uri.parse(Constant.NULL_STRING);

    public static final String NAME = "name";
    /**
     * An array with exactly one element. final fixes only the array reference, so writing to an
     * element changes what every reader of this field sees from then on.
     */
    public static final String NAMEVALUEPAIR_NAME[] = {""};

    // game information filter
    public static final String GAME_CONTENT_FILTER = "gameContentFilter";
    /**
     * Filter keys here are in camel case, while most keys further down use lower snake case. Key
     * comparisons match text exactly, so stageFilter and stage_filter would be different keys.
     */
    public static final String STAGE_FILTER = "stageFilter";

    // folder path
    public static String IMAGE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/images/";
    /**
     * These paths start from the shared-storage root and are not final, so initialFolderPath can
     * swap them later. This folder sits under "TourApp" without the leading dot, and
     * SCREENSHOT_FOLDER_PATH under DCIM/Lorrelin. Every other folder lives under ".TourApp", which
     * Unix-style listings treat as hidden. They are separate directories, and FOLDER_PATH covers
     * only the dotted one.
     */
    public static String APP_IMAGE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/TourApp/apps/";
    /**
     * Bare file names with no folder and no extension. A name such as stageImg becomes a location
     * only when joined to one of the folder fields, whose values all end in a slash, so no
     * separator has to be added between them.
     */
    public static final String NAME_STAGE_IMAGE = "stageImg";
    public static final String NAME_STAGE_RECOGNITION_IMAGE = "stageRecognitionResultImg";
    public static final String NAME_STAGE_SCENE_IMAGE = "spotRecognitionSceneImage";
    public static final String NAME_SPOT_IMAGE = "spotImage";
    public static final String NAME_SPOT_VIDEO_PREVIEW_IMAGE = "spotVideoPreviewImg";
    public static final String NAME_SPOT_SCENE_IMAGE = "spotSceneImage";
    public static final String NAME_SPOT_RECOGNITION_IMAGE = "spotRecognitionResultImage";
    public static final String NAME_SPOT_IMAGE_RECOGNITION = "spotImageRecognition";
    public static final String NAME_SPOT_EXTRA_LINK_IMAGE = "extraLinkImage";
    /**
     * Each folder field in this group calls getExternalStorageDirectory once, when the class is
     * first loaded. Concatenating the returned File appends its path text. With a root of /sdcard,
     * this field reads /sdcard/.TourApp/ticket/, keeping the trailing slash that every folder path
     * here has.
     */
    public static String QR_TICKET_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/ticket/";
    public static String UPDATE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/update/";
    public static String ZIP_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/zip/";
    public static String USER_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/user/";
    public static String MEDIA_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/media/";
    /**
     * The folder name is spelled with a capital T, unlike its lower-case siblings. The text has to
     * keep that case to name the same folder on a case-sensitive file system.
     */
    public static String TEMP_IMAGE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/Temp/";
    /**
     * initialFolderPath leaves this field alone, so it keeps the shared-storage root and the
     * DCIM/Lorrelin folder, where the other AR screens save too and where the album looks.
     * SCREENSHOT_FOLDER_INNER_PATH moves along with the other folders.
     */
    public static String SCREENSHOT_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Lorrelin/";
    /**
     * With a root of /sdcard it is /sdcard/.TourApp/photo/, which is a different folder from
     * SCREENSHOT_FOLDER_PATH both before and after initialFolderPath runs.
     */
    public static String SCREENSHOT_FOLDER_INNER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/photo/";
    /**
     * The common parent of every dotted folder in this group. Each of those fields equals this
     * value plus one subfolder and a slash. That holds only because the same prefix is written out
     * in both the initializers and initialFolderPath; no field is built from this one, so changing
     * the prefix means editing every line.
     */
    public static String FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/";
    public static String DATA_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/data/";
    public static String GUIDE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/guide/";
    public static String AUDIO_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/audio/";
    public static String AD_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/ad/";
    public static String USER_IMAGE_PATH = "file://" + Environment.getExternalStorageDirectory() + "/.TourApp/user/userImage.png";
    /**
     * Last of the rooted folders set at load time. Like the others it is a plain static String, so
     * code that copies it before initialFolderPath keeps the shared-storage location.
     */
    public static String AR_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/.TourApp/ar/";

    /**
     * Relative pieces that do not depend on any storage root. They start with a slash, so they
     * join onto a name that lacks one: a folder named 42 followed by this piece gives 42/map/.
     * Appending one to a folder field, which already ends in a slash, would give a doubled slash.
     */
    public static String MAP_LAYER_FOLDER_PATH = "/map/";
    public static String MAP_CROP_FOLDER_PATH = "/crop/";
    public static String MAP_DOWNSAMPLE_FOLDER_PATH = "/downSample/";

    /**
     * Points the folder fields at context.getExternalFilesDir(null), the app-specific external
     * directory, which needs no storage permission and is removed when the app is uninstalled. It
     * calls that method once for every field instead of caching the result. The method can return
     * null when shared storage is unavailable; concatenation then writes the text null, so for
     * example null/.TourApp/images/. SCREENSHOT_FOLDER_PATH is the only rooted field it leaves as
     * it was, and calling it twice with the same context writes the same values again.
     */
    public static void initialFolderPath(Context context){
        // If the files directory is /ext/files, this becomes /ext/files/.TourApp/images/, in place
        // of the shared-storage path set when the class loaded.
        IMAGE_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/images/";
        // Keeps the undotted TourApp folder under the new root as well, so after this call the
        // apps folder still sits beside FOLDER_PATH and not inside it.
        APP_IMAGE_FOLDER_PATH = context.getExternalFilesDir(null) + "/TourApp/apps/";
        QR_TICKET_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/ticket/";
        UPDATE_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/update/";
        ZIP_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/zip/";
        USER_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/user/";
        MEDIA_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/media/";
        TEMP_IMAGE_FOLDER_PATH =context.getExternalFilesDir(null) + "/.TourApp/Temp/";
        SCREENSHOT_FOLDER_INNER_PATH = context.getExternalFilesDir(null) + "/.TourApp/photo/";
        // Rewritten in the same call as its subfolders, so once the method returns it is again
        // their parent. A caller that saved the old value and appends a subfolder itself still
        // gets a path under the old root.
        FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/";
        DATA_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/data/";
        GUIDE_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/guide/";
        AUDIO_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/audio/";
        AD_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/ad/";
        USER_IMAGE_PATH = "file://" + context.getExternalFilesDir(null) + "/.TourApp/user/userImage.png";
        // The last rooted field that this method rewrites. Only the three map pieces that follow
        // remain, and they carry no root.
        AR_FOLDER_PATH = context.getExternalFilesDir(null) + "/.TourApp/ar/";

        // These get the same text as their initializers. For them the call changes nothing unless
        // other code has assigned new values since the class loaded, in which case it restores the
        // original pieces.
        MAP_LAYER_FOLDER_PATH = "/map/";
        MAP_CROP_FOLDER_PATH = "/crop/";
        MAP_DOWNSAMPLE_FOLDER_PATH = "/downSample/";
    }

    // json formats
    public static final String ACCOUNT = "account"; // account info
    /**
     * Keys compare as exact text, so spelling and case are part of every constant from here on.
     * Most are lower snake case, but a few, such as RESULT_CODE, GPS_FILTER, the RTN_ keys and
     * RESULT_HEAD_UPPERCASE, use other casing, and a lookup with a differently cased string will
     * not match them.
     */
    public static final String ACTIONS = "actions";
    public static final String AD = "ad"; // ad info
    /**
     * Holds the same text as DB_NAME_ADVERTISEMENT, so a value equal to advertisement cannot show
     * which of the two constants supplied it.
     */
    public static final String ADVERTISEMENT = "advertisement";
    public static final String AD_COVER = "ad_cover"; // cover ad info
    public static final String ALL_COMMENT = "all_comment"; // all comment info
    public static final String ALL_NEAR = "all_near"; // all near info
    public static final String AFTER = "after";
    public static final String BANNERS = "banners"; // banner info
    public static final String BEFORE = "before";
    /**
     * CODE, RESULT_CODE and RTN_CODE hold three different texts, code, resultCode and RtnCode. A
     * response read with one of them does not see a field written under another.
     */
    public static final String CODE = "code";
    public static final String COMMENT_MESSAGE = "comment_message"; // comment message info
    public static final String COOP_ID = "coop_id";
    public static final String COUNT = "count"; // count info
    public static final String COUPON = "coupon";
    public static final String COVER = "cover"; // cover image
    public static final String COVER_SWITCH = "cover_switch"; // cover switch info
    public static final String COVER_VERSION = "cover_version";
    public static final String CREATED = "created"; // created time info
    public static final String CSRF_TOKEN = "csrf_token"; // web api token
    public static final String DATA = "data"; // data info
    public static final String DEAD_TYPE = "dead_type";
    public static final String DETAIL = "detail";
    /**
     * Camel case like the filter keys near the top of the class, not the snake case of its
     * neighbours.
     */
    public static final String DIR_FILTER = "dirFilter";
    public static final String DIRECTION = "direction";
    public static final String DISPLAY_GIF_FILEPATH = "display_gif_filepath";
    public static final String DISPLAY_IMAGE_FILEPATH = "display_image_filepath";
    public static final String DISPLAY_MUSIC_FILEPATH = "display_music_filepath";
    public static final String DISPLAY_MUSIC_REPEAT = "display_music_repeat";
    public static final String DISPLAY_TEXT = "display_text";
    public static final String DISPLAY_TIME = "display_time";
    /**
     * The same letters as the MAP_DOWNSAMPLE_FOLDER_PATH fragment without its slashes, including
     * the capital S, so case-sensitive comparisons must keep that S.
     */
    public static final String DOWNSAMPLE = "downSample";
    public static final String DIRECT_TRIGGER = "direct_trigger";
    public static final String DUPLICATE_ACCOUNT = "duplicate_account";
    public static final String ERROR = "error"; // error message info
    public static final String EVENTS = "events";
    public static final String EVENT_ID = "event_id";
    public static final String EXPIRE_TIME = "expire_time";
    /**
     * FB_ID and FACEBOOK_ID hold different texts, fb_id and facebook_id. They are separate keys,
     * and a value stored under one is not found by looking up the other.
     */
    public static final String FB_ID = "fb_id"; // facebook id
    public static final String FACEBOOK_ID = "facebook_id"; // facebook id
    public static final String GOOGLE_ID = "google_id"; // google id
    public static final String PIXNET_ID = "pixnet_id"; // pixnet id
    public static final String FAIL = "fail";
    public static final String FAIL_COLUMN = "fail_column"; // fail column info
    public static final String FAIL_EMAIL_EXIST = "fail_email_exist"; // email exist info
    public static final String FAIL_ACCOUNT_EXIST = "fail_account_exist";
    public static final String FAIL_GOOGLE_EXIST = "fail_google_exist"; // fail google id
    public static final String FAIL_PIXNET_EXIST = "fail_pixnet_exist"; // fail pixnet id
    /**
     * The constant name uses FB, but its text spells out facebook, so the value is
     * fail_facebook_exist.
     */
    public static final String FAIL_FB_EXIST = "fail_facebook_exist"; // fail facebook id
    public static final String FAIL_NOT_MATCH = "fail_not_match"; // not match info
    public static final String FAIL_VALUE_INVALID = "fail_value_invalid";
    public static final String FOLLOWING_NUM = "following_num"; // following number
    public static final String FOLLOWED = "followed";
    public static final String FOLLOWING = "following";
    public static final String FUNCTION_LINK = "function_link"; // function link type
    public static final String FUNCTION_TYPE = "function_type"; // function type
    /**
     * The constant names are plural, but the texts are singular, game_latest and so on; only the
     * text is what any key comparison sees.
     */
    public static final String GAMES_LATEST = "game_latest"; // latest game
    public static final String GAMES_NEAR = "game_near"; // near game
    public static final String GAMES_POPULAR = "game_popular"; // popular game
    public static final String GAMES_RECOMMEND = "game_recommend"; // recommend game
    /**
     * Follow the same pattern as the GAMES_ keys: plural constant names with singular texts that
     * start with guide_.
     */
    public static final String GUIDES_LATEST = "guide_latest"; // latest guide
    public static final String GUIDES_NEAR = "guide_near"; // near guide
    public static final String GUIDES_POPULAR = "guide_popular"; // popular guide
    public static final String GUIDES_RECOMMEND = "guide_recommend"; // recommend guide
    public static final String GAME_AVG_RANK = "game_avg_rank";
    public static final String GAME_COMMENT_TIME = "game_comment_update_time"; // game comment time
    /**
     * Starts with three capitals, GPSFilter, unlike DIR_FILTER and MY_FILTER, which start lower
     * case.
     */
    public static final String GPS_FILTER = "GPSFilter";
    public static final String GPS_LAT = "gps_lat";
    public static final String GPS_LONG = "gps_long";
    public static final String GUIDE_IMG = "guide_image";
    /**
     * The texts carry no guide_ prefix, unlike GUIDE_IMG and the other guide keys around them.
     */
    public static final String GUIDE_MAP_URI = "map_uri";
    public static final String GUIDE_MAP_URL = "map_url";
    public static final String GUIDE_PRICE = "guide_price"; // guide price
    public static final String GUIDE_RANK = "guide_rank"; // guide rank
    public static final String GUIDE_RANK_COUNT = "guide_rank_count"; // guide rank count
    public static final String GUIDE_PRICE_TEXT = "guide_price_text"; // guide price string
    public static final String GUIDE_SPOT_IMAGE_LIST = "guide_spot_image_list"; // for guide spot image information
    public static final String GUIDE_VERSION = "guide_version";
    public static final String GUIDE_QR_CODE = "guide_qrcode"; // guide qr code image
    public static final String HAS_NEW = "has_new"; // has new message info
    public static final String HINT_IMAGE = "hint_image"; // image
    public static final String HINT_MESSAGE = "hint_message"; // message info
    public static final String HINT_TITLE = "hint_title"; // title
    public static final String HINT_IS_APPEAR = "hint_is_appear";
    /**
     * The IBEA_ keys here and the BCN_ keys further down use the same suffixes with different
     * prefixes, so the two sets never collide. BCN_ adds a battery-level key and has no id start
     * or end keys.
     */
    public static final String IBEA_DATA_QUERY_ID = "ibea_data_query_id";
    public static final String IBEA_ID = "ibea_id";
    public static final String IBEA_ID_END = "ibea_id_end";
    public static final String IBEA_ID_START = "ibea_id_start";
    public static final String IBEA_MAJOR = "ibea_major";
    public static final String IBEA_MINOR = "ibea_minor";
    public static final String IBEA_NAME = "ibea_name";
    public static final String IBEA_PLACE = "ibea_place";
    public static final String IBEA_RSSI = "ibea_rssi";
    public static final String IBEA_SUB_PLACE = "ibea_subplace";
    /**
     * Ends in upper-case UUID, while the other IBEA_ keys are all lower case; BCN_UUID follows the
     * same mixed pattern.
     */
    public static final String IBEA_UUID = "ibea_UUID";
    /**
     * NOTIFICATION_ID and SQL_STAGE_DATA_ID hold this same text, so all three name one and the
     * same field wherever they are used.
     */
    public static final String ID = "id";
    public static final String IMAGE = "image"; // image info
    public static final String INPUT = "input"; // input info
    public static final String INPUT_CONTENT = "input_content"; // input info
    public static final String LANG = "lang"; // language info
    public static final String LAUNCH_TYPE = "launch_type";
    public static final String LIST_TYPE = "list_type"; // list type info
    public static final String LOGIN_STATUS = "login_status"; // login status
    public static final String LONG_NAME = "long_name";
    public static final String ADDRESS_COMPONENTS = "address_components";
    public static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
    public static final String MAP_X = "map_x";
    public static final String MAP_Y = "map_y";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_UNREAD_COUNT = "message_unread_count"; // unread count
    public static final String MODE = "mode"; // mode info
    public static final String MSG = "msg";
    public static final String NAVIGATOR = "navigator"; // guide user
    public static final String NEW_COUNT = "new_count"; // new count
    /**
     * NO_EVENT, NO_LOCATION, NO_RESULT and NO_USER contain a space, while NO_FIND and NO_RESPONSE
     * use an underscore. A comparison has to use the exact form, because no event and no_event do
     * not match.
     */
    public static final String NO_EVENT = "no event";
    public static final String NO_FIND = "no_find";
    public static final String NO_LOCATION = "no location";
    public static final String NO_RESPONSE = "no_response";
    public static final String NO_RESULT = "no result";
    public static final String NO_USER = "no user";
    public static final String NOTICE = "notice";
    public static final String READ_STATUS = "read_status";
    public static final String REPLY = "reply"; // reply info
    public static final String REQUEST_CODE = "request_code";
    /**
     * The only key in this part written in camel case, resultCode. It differs from RESULT, result,
     * and from RTN_CODE.
     */
    public static final String RESULT_CODE = "resultCode"; // result info

	/**
	 * An int among string keys. Its value 3 is shared with LEAVE_REQUEST, STAGE_FAIL and several
	 * other codes, so code that checks for 3 alone cannot tell which of these constants it came
	 * from.
	 */
	public static final int REQUEST_WEB_SHOP = 3;
	public static final String RESPONSE = "response";
	public static final String RESULT = "result"; // result info
	public static final String RESULT_FAIL_ACCOUNT = "fail_account"; // account fail
	public static final String RESULT_FAIL_PASSWORD = "fail_password"; // password fail
	public static final String RESULT_MESSAGE = "result_message"; // result message info
	public static final String RESULT2 = "result2"; // result info
	/**
	 * Differs from RESULT only by its first capital letter. Key comparisons are case-sensitive, so
	 * the two select different fields.
	 */
	public static final String RESULT_HEAD_UPPERCASE = "Result";
    public static final String RESULTS = "results"; // results info
    public static final String RESULT_AR_CHECK = "result_ar_check";
    /**
     * Set far above the small request numbers nearby, so 99 does not clash with the 1 to 5 range
     * used by the other request and result codes here.
     */
    public static final int RESULT_LEAVE = 99;

    /**
     * These two codes, 1 and 2, repeat the values of PHOTO_PICKED_WITH_DATA and SCANER_RESULT. A
     * single handler that receives both sets cannot tell them apart by number.
     */
    public static final int INTENT_GAME_GOOGLE_MAP_TO_GAME_ARCAMERA = 1;
    public static final int INTENT_CAMERA_IMAGE_CAPTURE = 2;

    public static final String DIRECT_MODE_TUTORIAL_INDOOR = "direct_mode_tutorial_indoor"; // tutorial
    public static final String DIRECT_MODE_TUTORIAL_OUTDOOR_GPS = "direct_mode_tutorial_outdoor_gps"; // tutorial

    /**
     * Zero as text. An equality test against it matches only the one-character string 0, not a
     * number, and not 00 or 0.0.
     */
    public static final String ZERO = "0";
    public static final String MERCHANT_ID = "merchant_id"; //payment
    public static final String MERCHANT_TRADE_NO = "merchant_trade_number";
    public static final String TRADE_NO = "trade_number";
    public static final String PAYMENT_TYPE = "payment_type";
    public static final String TRANSFER_TIME ="transfer_time";
    public static final String TOTAL_AMOUNT = "total_amount";
    public static final String TRAVEL_MODE = "travel_mode";
    public static final String NAVIGATION_MODE = "navigation_mode";
    public static final String ORDER = "order";
    public static final String ROUTES = "routes";
    public static final String ROUTE = "route";
    public static final String ROUTE_DETAIL = "route_detail";
    public static final String ROUTE_DETAIL_ID = "route_detail_id";
    public static final String ROUTE_ID = "route_id";

    /**
     * The RTN_ keys are PascalCase, RtnCode, RtnData and RtnMessage, unlike the lower snake case
     * of the other payment keys.
     */
    public static final String RTN_CODE="RtnCode";
    public static final String RTN_DATA="RtnData";
    public static final String RTN_MESSAGE="RtnMessage";
    public static final String PROVIDER_CHECK = "provider_check";

    public static final String SEARCH_QUERY = "search_query";
    public static final String SEARCH_TEXT = "search_text";
    public static final String SEARCH_TYPE = "search_type";

    public static final String ABOUT_CONTENT = "about_content";
    public static final String ABOUT_CONTENT_ENG = "about_content_eng";

    // chat
    public static final int CHAT_RIGHT_SIDE = 0;
    /**
     * Two values, 0 for the right side and 1 for the left. Any int other than these two matches
     * neither constant.
     */
    public static final int CHAT_LEFT_SIDE = 1;
    /**
     * Three unrelated numbers, 6, 17 and 8. They follow no sequence, so adding a neighbour needs a
     * check that its value is not already in use.
     */
    public static final int USER_INFO = 6;
    public static final int NOTIFICATION_LIST = 17;
    public static final int TRAVELER_LIST = 8;
    public static final String ENTER_MAP = "enter_map";
    public static final String LEAVE_MAP = "leave_map";
    /**
     * Has the same value 3 as REQUEST_WEB_SHOP, so a result handler cannot distinguish these two
     * by the number alone.
     */
    public static final int LEAVE_REQUEST = 3;
    public static final String UPDATE_MY_WORK = "update_my_work";
    public static final String USER_COMMENT = "user_comment";
    public static final String USER_COMMENT_LIST = "userCommentList";
    public static final String ALL_COMMENT_LIST = "allCommentList";

    // chat
    public static final String OWN_USER_ID = "own_user_id";

    // CSV
    public static final String USER = "user";
    /**
     * USER_ID, USER_NAME and USER_IMAGE hold the same texts as SQL_USER_ID, SQL_USER_NAME and
     * SQL_USER_IMAGE, so a key and a column name can be swapped without changing behaviour.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_IMAGE = "user_image";
    public static final String USER_BIRTHDAY = "user_birth";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_LOCATION = "user_location";
    public static final String USER_NICKNAME = "user_nickname";
    public static final String USER_INFO_ID = "user_info_id";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_NOTIFICATION_ID = "user_notification_id";
    public static final String USER_INFORMATION_EMAIL_RECEIVE = "user_information_email_receive";
    /**
     * The local name is a full file name with the .png extension, the same one used at the end of
     * USER_IMAGE_PATH. The server name has no extension and equals USER_IMAGE.
     */
    public static final String USER_LOCAL_IMAGE_NAME = "userImage.png";
    public static final String USER_SERVER_IMAGE_NAME = "user_image";
    public static final String USER_TRAVELER_STATUS = "user_traveler_status";

    // E-coupon
    public static final String COUPON_CODE = "coupon_code";
    /**
     * REDEEM_CODE and COUPON_CODE are different texts, so a value written under one key is not
     * found by looking up the other.
     */
    public static final String REDEEM_CODE = "redeem_code";
    public static final String REDEEM_TEXT = "redeem_text";
    public static final String REDEEM_DESCRIPTION = "redeem_description";
    public static final String CAN_REDEEM = "can_redeem";

    public static final String DATA_ARRAY = "data_array";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ID = "device_id";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String GOOGLE_AD_ID = "google_ad_id";
    public static final String OS_VERSION = "os_version";
    public static final String APP_VERSION = "app_version";
    public static final String LOCATION_TYPE = "location_type";
    public static final String OPTIONS = "options";
    public static final String MAX_CHOICE = "max_choice";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String TYPE = "type";
    public static final String SUB_TYPE = "sub_type";
    public static final String ORDER_ID = "order_id";
    public static final String ORDER_AMOUNT = "order_amount";
    public static final String ORDER_CREATED_TIME = "order_created_time";
    public static final String TOTAL_COUNT = "total_count";
    public static final String REMAIN_COUNT = "remain_count";
    public static final String ORDER_ITEM_COUNT = "order_item_count";
    public static final String PHONE_NUMBER = "phone_number";
    /**
     * A separate key from DEVICE_ID, new_device_id and device_id, so a message can carry both the
     * old and the new id side by side.
     */
    public static final String NEW_DEVICE_ID = "new_device_id";

    // value
    public static final String STATUS = "status";
    /**
     * PASSWORD, USER_PASSWORD, NEW_PASSWORD and OLD_PASSWORD are four distinct texts that never
     * match one another.
     */
    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";
    public static final String BIRTHDAY = "birthday";
    public static final String RECOMMEND = "recommend";
    public static final String ICON = "icon";
    public static final String LINK = "link";
    /**
     * Plural types, one letter away from TYPE. The two are separate keys.
     */
    public static final String TYPES = "types";

    public static final String VIEW_ID = "view_id";
    public static final String SPOT_ID = "spot_id";
    public static final String SPOT_KEY_ID = "spot_key_id";
    /**
     * Equal to SQL_GAME_ID, so the game id has the same text in key-value data and in the game
     * table.
     */
    public static final String GAME_ID = "game_id";
    public static final String SQL_GAME_VERSION = "game_version";
    /**
     * Each localized pair adds a language suffix to the same base: en, zh, zh_tw or ja. The base
     * key with no suffix is a separate field.
     */
    public static final String GAME_CITY = "game_city";
    public static final String GAME_COUNTRY = "game_country";
    public static final String GAME_CITY_EN = "game_city_en";
    public static final String GAME_COUNTRY_EN = "game_country_en";
    public static final String GAME_CITY_ZH = "game_city_zh";
    public static final String GAME_COUNTRY_ZH = "game_country_zh";
    /**
     * Uses an underscore, zh_tw, while REGION_TRA_CHINESE uses a hyphen, zh-TW. A region value
     * cannot be appended to the base key directly to get this name.
     */
    public static final String GAME_CITY_ZH_TW = "game_city_zh_tw";
    public static final String GAME_COUNTRY_ZH_TW = "game_country_zh_tw";
    public static final String GAME_CITY_JA = "game_city_ja";
    public static final String GAME_COUNTRY_JA = "game_country_ja";
    public static final String UNREAD_COUNT = "unread_count";
    public static final String CREATED_TIME = "created_time";
    public static final String USER_TIME = "user_time";
    /**
     * Only id, shared with ID and SQL_STAGE_DATA_ID, unlike SQL_NOTIFICATION_ID, which is
     * notification_id.
     */
    public static final String NOTIFICATION_ID = "id";
    public static final String MARKER_ID = "marker_id";
    public static final String MARKER_TYPE = "marker_type";
    public static final String MARKER_NEIGHBOR = "marker_neighbor";
    public static final String MARKER_DETECT_TYPE = "marker_detect_type";
    public static final String MARKER_GPS_LAT = "marker_gps_lat";
    public static final String MARKER_GPS_LONG = "marker_gps_long";
    public static final String MARKER_GPS_DETECT_RANGE = "marker_gps_detect_range";
    public static final String MARKER_TOP = "marker_top";
    public static final String MARKER_LEFT = "marker_left";
    /**
     * Has no marker_ prefix and equals DISTANCE, so it is the same key as the plain distance
     * field.
     */
    public static final String MARKER_DISTANCE = "distance";
    public static final String MARKER = "marker";
    public static final String MARKERS = "markers";
    /**
     * Image base names with no extension; complete and uncomplete differ only by the un prefix.
     */
    public static final String MARKER_BEACON_COMPLETE_IMAGE_NAME = "marker_complete";
    public static final String MARKER_BEACON_UNCOMPLETE_IMAGE_NAME = "marker_uncomplete";
    public static final String MARKER_BEACON_USER_IMAGE_NAME = "player";
    public static final String TICKET_CHECK_ID = "ticket_check_id";
    public static final String TICKET_CHECK_NAME = "ticket_check_name";
    public static final String TICKET_CHECK_PRICE = "ticket_check_price";
    public static final String TICKET_ID = "ticket_id";
    /**
     * Its text, each_max_count, has no ticket_ prefix, unlike the other ticket keys around it.
     */
    public static final String TICKET_EACH_MAX_COUNT = "each_max_count";
    public static final String TICKET_SET_DESCRIPTION = "ticket_set_description";
    public static final String TICKET_SET_NAME = "ticket_set_name";
    public static final String TICKET_SET_PRICE = "ticket_set_price";
    public static final String NEWS_DESCRIPTION = "news_description";
    public static final String NEWS_DISPLAY_DATE = "news_display_date";
    public static final String NEWS_DISPLAY_MONTH = "news_display_month";
    public static final String NEWS_IMAGE = "news_image";
    public static final String NEWS_NAME = "news_name";
    public static final String NEWS_TARGET = "news_target";
    public static final String TICKET_CHECK_TOKEN = "ticket_check_token";

    /**
     * Single-character texts. Because they are Strings, not chars, they suit String joining and
     * split calls; in split, an asterisk would be read as a regex operator unless it is quoted.
     */
    public static final String MULTIPLY_SYMBOL = "*";
    public static final String SHARP = "#";
    public static final String URL = "url";
    /**
     * Capitalized Long and Lat, while LAT_LOWERCASE and LONG_LOWERCASE below hold lat and long;
     * the two pairs are different keys.
     */
    public static final String LONG = "Long";
    public static final String LAT = "Lat";
    public static final String BEACON = "beacon";
    public static final String GUIDE = "guide";
    public static final String GUIDE_TYPE = "guide_type";
    public static final String VALUE = "value";
    public static final String POST_ID = "post_id";
    /**
     * FALSE and TRUE match String.valueOf(false) and String.valueOf(true) exactly.
     * Boolean.parseBoolean would also accept other casings, which an equals test against these
     * constants would not.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    /**
     * The four letters null as text, not the Java null reference, and different from NULL_STRING,
     * so a field holding either one is non-null.
     */
    public static final String NULL = "null";
    public static final String COMMA = ",";
    public static final String DASH = "-";

    /**
     * Lower-case forms of LAT and LONG; gps_lat, MARKER_GPS_LAT and the others are further
     * distinct keys.
     */
    public static final String LAT_LOWERCASE = "lat";
    public static final String LONG_LOWERCASE = "long";

    // Database
    public static final String ACTIVITY_TYPE = "activity_type";
    /**
     * Table names used as SQL identifiers. Several also appear as JSON keys with the same text,
     * such as advertisement, map, activity and stamp, so renaming the table constant leaves the
     * matching key constant unchanged.
     */
    public static final String DB_NAME_ACTIVITY_DATA = "activity";
    public static final String DB_NAME_ACTIVITY_STAMP_DATA = "stamp";
    public static final String DB_NAME_ADVERTISEMENT = "advertisement";
    public static final String DB_NAME_AD_VISIT_RECORD = "ad_visit_record";
    public static final String DB_NAME_CHAT_LIST = "chat_list";
    public static final String DB_NAME_CONTENT_TYPE = "content_type";
    /**
     * The content type tables share the content_type_ prefix with DB_NAME_CONTENT_TYPE, which is
     * also the text of the column SQL_STAGE_CONTENT_TYPE.
     */
    public static final String DB_NAME_CONTENT_TYPE_BOAT = "content_type_boat";
    public static final String DB_NAME_CONTENT_TYPE_DRAGON = "content_type_dragon";
    public static final String DB_NAME_CONTENT_TYPE_ID_1 = "content_type_1";
    public static final String DB_NAME_CONTENT_TYPE_MOVE = "content_type_move";
    public static final String DB_NAME_CONTENT_TYPE_RUMOR = "content_type_rumor";
    public static final String DB_NAME_CONTENT_TYPE_VOICE = "content_type_voice";
    public static final String DB_NAME_CONTENT_TYPE_WINE = "content_type_wine";
    public static final String DB_NAME_CONVERSATION = "conversation";
    public static final String DB_NAME_CORNER_MAP_DATA = "corner_map_data";
    public static final String DB_NAME_COUPON_DATA = "coupon_data";
    public static final String DB_NAME_FAST_AR_DATA = "fast_ar_data";
    public static final String DB_NAME_DELETE_GUIDE_RECORD_DATA = "delete_guide_record_data";
	public static final String DB_NAME_EXHIBITORS_DATA = "exhibitors_data";
    public static final String DB_NAME_FOLLOW_LIST = "follow_list";
    public static final String DB_NAME_FRIEND_LIST = "friend_list";
    public static final String DB_NAME_GAME_DATA = "game_data";
    public static final String DB_NAME_GAME_STAGE_DATA = "game_stage_data";
    public static final String DB_NAME_GAME_TYPE = "game_type";
    public static final String DB_NAME_GUIDE_DOWNLOAD_DATA = "guide_download_data";
    public static final String DB_NAME_GUIDE_EVENT_DATA = "guide_event_data";
    public static final String DB_NAME_GUIDE_EVENT_RECORD_DATA = "guide_event_record_data";
    public static final String DB_NAME_GUIDE_EVENT_TRIGGER_DATA = "guide_event_trigger_data";
    public static final String DB_NAME_GUIDE_LANGUAGE_DATA = "guide_language_data";
    public static final String DB_NAME_GUIDE_MULTIPLE_ROUTE_DATA = "guide_multiple_route";
    public static final String DB_NAME_GUIDE_SPOT_RECORD = "guide_spot_record";
    public static final String DB_NAME_GUIDE_TYPE = "guide_type";
    public static final String DB_NAME_IBEACON_DATA = "ibeacon_data";
    public static final String DB_NAME_INSTRUCTION = "instruction";
    public static final String DB_NAME_LANGUAGE_TYPE = "language_type";
    /**
     * The table name map is also the text of MAP and the middle of MAP_LAYER_FOLDER_PATH.
     */
    public static final String DB_NAME_MAP_DATA = "map";
    public static final String DB_NAME_MAP_MARKER_DATA = "map_marker";
	public static final String DB_NAME_MERCHANDISE_DATA = "merchandise_data";
    public static final String DB_NAME_NOTIFICATION_LIST = "notification_list";
	public static final String DB_NAME_PAYMENT_INFO_CREDIT_CARD_DATA = "payment_info_credit_card_data";
    public static final String DB_NAME_PURCHASED_ITEM_DATA = "purchased_item_data";
    public static final String DB_NAME_PURCHASE_HISTORY_DATA = "purchase_history_data";
	public static final String DB_NAME_PUZZLE_DATA = "puzzle_data";
    public static final String DB_NAME_PUZZLE_ITEM_DATA = "puzzle_item_data";
    public static final String DB_NAME_PUZZLE_RECORD_DATA = "puzzle_record_data";
	public static final String DB_NAME_PUZZLE_WORD_PACK_DATA = "puzzle_word_pack_data";
	public static final String DB_NAME_SCHEDULE_DATA = "schedule_data";
	public static final String DB_NAME_SCHEDULE_EVENT_DATA = "schedule_event_data";
    public static final String DB_NAME_SPOT_LANGUAGE_DATA = "spot_language_data";
    public static final String DB_NAME_SPOT_PREVIEW_RECORD = "spot_preview_record";
    public static final String DB_NAME_SPOT_VISIT_RECORD = "spot_visit_record";
	public static final String DB_NAME_STORE_DATA = "store_data";
    public static final String DB_NAME_SURVEY_ANSWER_DATA = "survey_answer_data";
    public static final String DB_NAME_SURVEY_DATA = "survey_data";
    /**
     * These add temp_ to the names of content_type_1, game_data and game_stage_data, giving a
     * second table of each kind under a distinct name.
     */
    public static final String DB_NAME_TEMP_CONTENT_TYPE_ID_1 = "temp_content_type_1";
    public static final String DB_NAME_TEMP_GAME_DATA = "temp_game_data";
    public static final String DB_NAME_TEMP_GAME_STAGE_DATA = "temp_game_stage_data";
	public static final String DB_NAME_TICKET_DATA = "ticket_data";
	public static final String DB_NAME_TOUR_RATING = "tour_rating";
    public static final String DB_NAME_UPDATE_VERSION = "update_version";
    public static final String DB_NAME_USER_BEHAVIOR_RECORD_DATA = "user_behavior_record_data";
    public static final String DB_NAME_USER_DATA = "user_data";
    public static final String DB_NAME_USER_GAME_STAGE_RECORD = "user_game_stage_record";
    public static final String LANGUAGE = "language";
	/**
	 * The language codes are 0, 1 and 3; no constant takes 2, so a 2 matches no language here.
	 */
	public static final int LANGUAGE_CHINESE = 0;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_JAPAN = 3;
    public static final String STAGE_ANSWER_STATUS = "stage_answer_status";

    /* for user table */
    public static final String SQL_USER_ID = "user_id";
    /**
     * The user table columns share their texts with the JSON keys USER_ID, USER_NAME and
     * USER_IMAGE. user_image_uri is also SQL_COMMUNITY_USER_IMAGE_URI.
     */
    public static final String SQL_USER_NAME = "user_name";
    public static final String SQL_USER_IMAGE = "user_image";
    public static final String SQL_USER_IMAGE_URI = "user_image_uri";
    public static final String SQL_USER_INTRO = "user_intro";
    public static final String SQL_USER_TOKEN = "user_token";

    /* for community tables */
    public static final String SQL_COMMUNITY_FOLLOW_COUNT = "follow_num";
    public static final String SQL_COMMUNITY_FRIEND_STATUS = "friend_status";
    public static final String SQL_COMMUNITY_UPDATE_STATUS = "update_status";
    public static final String SQL_COMMUNITY_USER_IMAGE_URI = "user_image_uri";
    /**
     * The community image has both a _url and a _uri column. They hold different texts, so one
     * cannot stand in for the other.
     */
    public static final String SQL_COMMUNITY_USER_IMAGE_URL = "user_image_url";

    /* for spot's chat table */
    public static final String SQL_USER_CHAT_ID = "chat_id";
    /**
     * SQL_USER_CHAT_TIME has the same text as CHAT_TIME further down.
     */
    public static final String SQL_USER_CHAT_TEXT = "chat_text";
    public static final String SQL_USER_CHAT_TIME = "chat_time";
    public static final String SQL_USER_CHAT_SIDE = "chat_side";

    /* for notification table */
    public static final String SQL_NOTIFICATION_ID = "notification_id";
    /**
     * Same text as NOTIFICATION_TYPE, so the table column and the key share one name.
     */
    public static final String SQL_NOTIFICATION_TYPE = "notification_type";

    /* for database table's version id */
    public static final String SQL_DATABASE_VERSION_ID = "database_version_id";
    /**
     * Each version key is its own column name; gap_version has no _id suffix, unlike the other
     * three.
     */
    public static final String SQL_VERSION_ID = "version_id";
    public static final String SQL_GAME_TYPE_VERSION_ID = "game_type_version_id";
    public static final String SQL_GAP_VERSION = "gap_version";

    /* for game table */
    public static final String SQL_GAME_ID = "game_id";
    public static final String SQL_GAME_NAME = "game_name";
    public static final String SQL_GAME_TYPE = "game_type";
    public static final String SQL_GAME_LANGUAGE = "game_language";
    public static final String SQL_GAME_INTRO = "game_intro";
    public static final String SQL_GAME_IMG = "game_img";
    public static final String SQL_GAME_IMG_URI = "game_img_uri";
    public static final String SQL_GAME_SMALL_IMG = "game_small_img";
    public static final String SQL_GAME_MEDIUM_IMG = "game_medium_img";
    public static final String SQL_GAME_SPONSOR = "game_sponsor";
    /**
     * Written as one word, stagelist, with no underscore, unlike the neighbouring game columns.
     */
    public static final String SQL_GAME_STAGE_LIST = "stagelist";
    /**
     * The column text is the same as the table name DB_NAME_CONVERSATION.
     */
    public static final String SQL_GAME_CONVERSATION = "conversation";
    public static final String SQL_GAME_REGION = "game_region";
    /**
     * The region suffixes are eng and jp, while the city and country keys use en and ja, so a
     * suffix from one family cannot be reused for the other.
     */
    public static final String SQL_GAME_REGION_ENG = "game_region_eng";
    public static final String SQL_GAME_REGION_JP = "game_region_jp";
    public static final String SQL_GAME_STEP = "game_step";
    public static final String SQL_GAME_STAGE_STEP = "game_stage_step";
    public static final String SQL_GAME_STAGE_SQUENCE = "stage_squence";
    public static final String SQL_PUBLICITY = "publicity";
    public static final String SQL_STORY_TEXT = "story_text";

    /* for stage table */
    public static final String SQL_STAGE_DATA_ID = "id";
    /**
     * Stage and spot order columns share the text order_num, and so do SQL_STAGE_ITEM and
     * SQL_SPOT_ITEM with item.
     */
    public static final String SQL_STAGE_ORDER_ID = "order_num";
    public static final String SQL_STAGE_ID = "stage_id";
    public static final String SQL_STAGE_NAME = "stage_name";
    public static final String SQL_STAGE_INTRO = "stage_intro";
    public static final String SQL_STAGE_IMG = "stage_img";
    public static final String SQL_STAGE_IMG_URI = "stage_img_uri";
    public static final String SQL_STAGE_LAT = "stage_lat";
    public static final String SQL_STAGE_LONG = "stage_long";
    /**
     * Three angle columns, x, y and z, mirrored by the spot_angle_ columns in the spot table.
     */
    public static final String SQL_STAGE_ANGLE_X = "stage_angle_x";
    public static final String SQL_STAGE_ANGLE_Y = "stage_angle_y";
    public static final String SQL_STAGE_ANGLE_Z = "stage_angle_z";
    public static final String SQL_STAGE_FINISH = "stage_finish";
    public static final String SQL_STAGE_ITEM = "item";
    /**
     * Its text is also the table name DB_NAME_CONTENT_TYPE.
     */
    public static final String SQL_STAGE_CONTENT_TYPE = "content_type";
    public static final String SQL_STAGE_CONTENT_TYPE_ID = "content_type_id";
    public static final String SQL_STAGE_CONTENT_CHECK = "content_check";
    public static final String SQL_STAGE_IMAGE_FOLDER_ID = "image_folder_id";
    public static final String SQL_STAGE_VOICE = "stage_voice";
    public static final String SQL_STAGE_VOICE_URI = "stage_voice_uri";
    public static final String SQL_STAGE_VOICE_CHECK = "stage_voice_check";
    public static final String SQL_STAGE_VISIT_COUNT = "stage_visit_count";

    // page recognition
    public static final String SQL_STAGE_RECOGNITION_CHECK = "stage_recognition_check";
    /**
     * Stage and spot recognition columns pair a check column with image and text columns. The _URI
     * columns have identical texts in both groups.
     */
    public static final String SQL_STAGE_RECOGNITION_SCENE_IMG = "recognition_scene_img";
    public static final String SQL_STAGE_RECOGNITION_SCENE_IMG_URI = "recognition_scene_img_uri";
    public static final String SQL_STAGE_RECOGNITION_RESULT_IMG = "recognition_result_img";
    public static final String SQL_STAGE_RECOGNITION_RESULT_IMG_URI = "recognition_result_img_uri";
    /**
     * The text column has no _uri partner; only the image columns have one.
     */
    public static final String SQL_STAGE_RECOGNITION_RESULT_TEXT = "recognition_result_text";

    // for spot table
    public static final String SQL_SPOT_ORDER_ID = "order_num";
    public static final String SQL_GUIDE_STAGE_SQUENCE = "guide_spot_squence";
    public static final String SQL_SPOT_NAME = "spot_name";
    public static final String SQL_SPOT_INTRO = "spot_intro";
    public static final String SQL_SPOT_IMAGE = "spot_image";
    public static final String SQL_SPOT_IMG_URI = "spot_img_uri";
    public static final String SQL_SPOT_LAT = "spot_lat";
    public static final String SQL_SPOT_LONG = "spot_long";
    public static final String SQL_SPOT_ANGLE_X = "spot_angle_x";
    public static final String SQL_SPOT_ANGLE_Y = "spot_angle_y";
    public static final String SQL_SPOT_ANGLE_Z = "spot_angle_z";
    public static final String SQL_SPOT_ITEM = "item";
    public static final String SQL_SPOT_CONTENT_TYPE = "spot_content_type";
    public static final String SQL_SPOT_CONTENT_TYPE_ID = "spot_content_type_id";
    public static final String SQL_SPOT_CONTENT_CHECK = "spot_content_check";
    public static final String SQL_SPOT_IMAGE_FOLDER_ID = "spot_folder_id";
    public static final String SQL_SPOT_VOICE = "spot_voice";
    public static final String SQL_SPOT_VOICE_URI = "spot_voice_uri";
    public static final String SQL_SPOT_VISIT_COUNT = "spot_visit_count";
    public static final String SQL_SPOT_VOICE_CHECK = "spot_voice_check";

    // page recognition
    public static final String SQL_SPOT_RECOGNITION_CHECK = "spot_recognition_check";
    /**
     * The spot scene column is spot_scene_image, while NAME_SPOT_SCENE_IMAGE is spotSceneImage;
     * one is a column name and the other a file base name, so they do not match.
     */
    public static final String SQL_SPOT_RECOGNITION_SCENE_IMG = "spot_scene_image";
    /**
     * Has the same text as SQL_STAGE_RECOGNITION_SCENE_IMG_URI, and the result column below
     * likewise matches the stage one.
     */
    public static final String SQL_SPOT_RECOGNITION_SCENE_IMG_URI = "recognition_scene_img_uri";
    public static final String SQL_SPOT_RECOGNITION_RESULT_IMG = "spot_recognition_result_image";
    public static final String SQL_SPOT_RECOGNITION_RESULT_IMG_URI = "recognition_result_img_uri";
    public static final String SQL_SPOT_RECOGNITION_RESULT_TEXT = "spot_recognition_result_text";

    // for conversation table
    public static final String SQL_CONVERSATION_ORDER = "conversation_order";
    /**
     * Conversation columns, mostly named for a person's text, name, image and id, plus an order
     * and a stage position.
     */
    public static final String SQL_CONVERSATION_STAGE_POSITION = "stage_position";
    public static final String SQL_CONVERSATION_TEXT = "person_text";
    public static final String SQL_CONVERSATION_NAME = "person_name";
    public static final String SQL_CONVERSATION_IMAGE = "person_image";
    public static final String SQL_CONVERSATION_IMAGE_URI = "person_image_uri";
    public static final String SQL_CONVERSATION_PERSON_ID = "person_id";

    // conversation display
    public static final int CONVERSATION_PERSON_ID_VOICE_OVER = 9;
    /**
     * Display modes numbered 0 to 5 with no gaps. The voice-over person id above is 9, a separate
     * kind of value.
     */
    public static final int CONVERSATION_SHOW_TEXT_DIALOG = 0;
    public static final int CONVERSATION_SHOW_STAGE_DIALOG = 1;
    public static final int CONVERSATION_SHOW_RIGHT_PERSON = 2;
    public static final int CONVERSATION_SHOW_SMALL_TEXT_DIALOG = 3;
    public static final int CONVERSATION_SHOW_ALL_GONE = 4;
    public static final int CONVERSATION_SHOW_MDSE_DIALOG = 5;

    // for content type tables
    public static final String SQL_CONTENT_TYPE_BACKGROUND = "background_image";
    /**
     * Most image columns here come in pairs: a base name and the same name with _uri added. The
     * rumor, voice and wine groups follow the same pattern.
     */
    public static final String SQL_CONTENT_TYPE_BACKGROUND_URI = "background_image_uri";
    public static final String SQL_CONTENT_TYPE_BOAT_SHAKE_IMAGE_1 = "shake_image_1";
    public static final String SQL_CONTENT_TYPE_BOAT_SHAKE_IMAGE_1_URI = "shake_image_1_uri";
    public static final String SQL_CONTENT_TYPE_BOAT_SHAKE_IMAGE_2 = "shake_image_2";
    public static final String SQL_CONTENT_TYPE_BOAT_SHAKE_IMAGE_2_URI = "shake_image_2_uri";
    /**
     * target_image and target_image_uri are shared by the boat, dragon and move groups, so these
     * constants have identical texts.
     */
    public static final String SQL_CONTENT_TYPE_BOAT_TARGET_IMAGE = "target_image";
    public static final String SQL_CONTENT_TYPE_BOAT_TARGET_IMAGE_URI = "target_image_uri";
    public static final String SQL_CONTENT_TYPE_DRAGON_MOVE_IMAGE = "move_image";
    public static final String SQL_CONTENT_TYPE_DRAGON_MOVE_IMAGE_URI = "move_image_uri";
    public static final String SQL_CONTENT_TYPE_DRAGON_TARGET_HIT_IMAGE = "target_hit_image";
    public static final String SQL_CONTENT_TYPE_DRAGON_TARGET_HIT_IMAGE_URI = "target_hit_image_uri";
    public static final String SQL_CONTENT_TYPE_DRAGON_TARGET_IMAGE = "target_image";
    public static final String SQL_CONTENT_TYPE_DRAGON_TARGET_IMAGE_URI = "target_image_uri";
    public static final String SQL_CONTENT_TYPE_IMAGE = "stage_content_image";
    public static final String SQL_CONTENT_TYPE_IMAGE_URI = "stage_content_image_uri";
    /**
     * Same text as the HINT_IMAGE key, hint_image.
     */
    public static final String SQL_CONTENT_TYPE_MOVE_HINT_IMAGE = "hint_image";
    public static final String SQL_CONTENT_TYPE_MOVE_HINT_IMAGE_URI = "hint_image_uri";
    public static final String SQL_CONTENT_TYPE_MOVE_HINT_INTRO = "hint_intro";
    public static final String SQL_CONTENT_TYPE_MOVE_HINT_NAME = "hint_name";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_IMAGE = "target_image";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_IMAGE_URI = "target_image_uri";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_INTRO = "target_intro";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_LAT = "target_lat";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_LONG = "target_long";
    public static final String SQL_CONTENT_TYPE_MOVE_TARGET_NAME = "target_name";
    /**
     * The angry centre image has three variants: plain, left and right, each with its own _uri
     * column.
     */
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY = "center_image_angry";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY_LEFT = "center_image_angry_left";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY_LEFT_URI = "center_image_angry_left_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY_RIGHT = "center_image_angry_right";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY_RIGHT_URI = "center_image_angry_right_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_ANGRY_URI = "center_image_angry_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_HAPPY = "center_image_happy";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_HAPPY_URI = "center_image_happy_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_PEACE = "center_image_peace";
    public static final String SQL_CONTENT_TYPE_RUMOR_CENTER_IMAGE_PEACE_URI = "center_image_peace_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_MOVE_IMAGE_LEFT = "move_image_left";
    public static final String SQL_CONTENT_TYPE_RUMOR_MOVE_IMAGE_LEFT_URI = "move_image_left_uri";
    public static final String SQL_CONTENT_TYPE_RUMOR_MOVE_IMAGE_RIGHT = "move_image_right";
    public static final String SQL_CONTENT_TYPE_RUMOR_MOVE_IMAGE_RIGHT_URI = "move_image_right_uri";
    public static final String SQL_CONTENT_TYPE_TEXT = "stage_content_text";
    public static final String SQL_CONTENT_TYPE_VOICE_ANSWER_TEXT = "answer_text";
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_IMAGE = "question_image";
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_IMAGE_URI = "question_image_uri";
    /**
     * Four question text columns numbered 1 to 4, with one answer_text column.
     */
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_TEXT_1 = "question_text_1";
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_TEXT_2 = "question_text_2";
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_TEXT_3 = "question_text_3";
    public static final String SQL_CONTENT_TYPE_VOICE_QUESTION_TEXT_4 = "question_text_4";
    /**
     * Four wine levels, empty, low, high and full, each with a _uri partner.
     */
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_EMPTY = "center_image_empty";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_EMPTY_URI = "center_image_empty_uri";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_FULL = "center_image_full";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_FULL_URI = "center_image_full_uri";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_HIGH = "center_image_high";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_HIGH_URI = "center_image_high_uri";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_LOW = "center_image_low";
    public static final String SQL_CONTENT_TYPE_WINE_CENTER_IMAGE_LOW_URI = "center_image_low_uri";

    // for spot language data (spot language table)
    public static final String SPOT_LANGUAGE = "spot_language";
    /**
     * SPOT_LANGUAGE_DATA has the same text as the table DB_NAME_SPOT_LANGUAGE_DATA.
     */
    public static final String SPOT_LANGUAGE_DATA = "spot_language_data";
    public static final String SPOT_LANGUAGE_DATA_ID = "spot_language_data_id";
    public static final String SQL_LANGUAGE_ID = "language_id";
    public static final String SQL_LANGUAGE_NAME = "language_name";
    /**
     * Language version id is its own column, separate from SQL_VERSION_ID.
     */
    public static final String SQL_LANGUAGE_VERSION_ID = "language_version_id";

    // spot records
    public static final String SPOT_VISIT_ID = "spot_visit_id";
    /**
     * Same text as SQL_SPOT_VISIT_COUNT, so the record key and the spot column are one name.
     */
    public static final String SPOT_VISIT_COUNT = "spot_visit_count";
    public static final String SPOT_VISIT_TIME = "spot_visit_time";
    public static final String SPOT_PREVIEW_RECORD_ID = "spot_preview_record_id";

    // for guide language data (spot table)
    public static final String GUIDE_LANGUAGE_DATA = "guide_language_data";
    /**
     * GUIDE_LANGUAGE_DATA has the same text as the table DB_NAME_GUIDE_LANGUAGE_DATA.
     */
    public static final String GUIDE_LANGUAGE_DATA_ID = "guide_language_data_id";

    // for guide download data (guide table)
    public static final String GUIDE_DOWNLOAD_ID = "guide_download_id";
    public static final String GUIDE_DOWNLOAD_DATA_ID = "guide_download_data_id";
    /**
     * A key in its own right, with no guide_ prefix despite its place in the guide download group.
     */
    public static final String SYNC_TYPE = "sync_type";

    public static final String STAMP_ID = "stamp_id";
    public static final String DATA_ID = "data_id";
    public static final String DATA_TYPE = "data_type";

    // for puzzle and map data
    public static final String MAP_ID = "map_id";
    public static final String MAP_NAME = "map_name";
    public static final String MAP_PLACE = "map_place";
    public static final String MAP_ROUTE = "map_route";
    public static final String MAP_URL = "file:///android_asset/googlemaps.html";

    public static final String SQL_TYPE_ID = "type_id";
    public static final String SQL_TYPE_NAME = "type_name";
    /**
     * The type name columns use zh, en and jp; name_en is also NAME_EN further down.
     */
    public static final String SQL_TYPE_NAME_ZH = "name_zh";
    public static final String SQL_TYPE_NAME_EN = "name_en";
    public static final String SQL_TYPE_NAME_JP = "name_jp";

    // for guide data
    public static final String SQL_GUIDE_ID = "guide_id";
    /**
     * The guide type name columns use the same zh, en and jp suffixes as SQL_TYPE_NAME_.
     */
    public static final String SQL_GUIDE_TYPE_ID = "guide_type_id";
    public static final String SQL_GUIDE_TYPE_VERSION_ID = "guide_type_version_id";
    public static final String SQL_GUIDE_TYPE_NAME_ZH = "guide_type_name_zh";
    public static final String SQL_GUIDE_TYPE_NAME_EN = "guide_type_name_en";
    public static final String SQL_GUIDE_TYPE_NAME_JP = "guide_type_name_jp";
    public static final String SQL_GUIDE_NAME = "guide_name";
    public static final String SQL_GUIDE_SPONSOR = "guide_sponsor";
    public static final String SQL_GUIDE_SPOT_COUNT = "guide_spot_count";
    public static final String SQL_GUIDE_USER_NAME = "guide_user_name";
    public static final String SQL_GUIDE_IMAGE_URL = "guide_image_url";
    public static final String SQL_GUIDE_IMAGE_URI = "guide_image_uri";
    public static final String SQL_GUIDE_COMMUNITY_USER_IMAGE_URI = "guide_user_image_uri";
    public static final String SQL_GUIDE_COMMUNITY_USER_IMAGE_URL = "guide_user_image_url";

    // for puzzle stage
    public static final String SQL_STAGE_NUM = "stage_num";

    // content type id
    public final static int CONTENT_TYPE_GOOGLE_MAP = 0;
    /**
     * Content type ids run 0 and 1, then 3 to 8; no constant takes 2. CONTENT_TYPE_GOOGLE_MAP_NAME
     * gives the text name for id 0.
     */
    public final static int CONTENT_TYPE_1 = 1;
    public final static int CONTENT_TYPE_RUMOR = 3;
    public final static int CONTENT_TYPE_WINE = 4;
    public final static int CONTENT_TYPE_MOVE = 5;
    public final static int CONTENT_TYPE_VOICE = 6;
    public final static int CONTENT_TYPE_BOAT = 7;
    public final static int CONTENT_TYPE_DRAGON = 8; //笑臉龍

    // content type google map
    public final static String CONTENT_TYPE_GOOGLE_MAP_NAME = "content_type_google_map";

    // notificationId
    public static final int NOTIFICATION_ID_DOWNLOAD = 0;
    /**
     * If these ids are passed to NotificationManager.notify, a later post with the same id
     * replaces an earlier one. The six values 0 to 5 are all distinct, though declared out of
     * order.
     */
    public static final int NOTIFICATION_ID_UPLOAD = 1;
    public static final int NOTIFICATION_ID_MESSAGE_RECEIVE = 3;
    public static final int NOTIFICATION_ID_MAP_GPS = 2;
    public static final int NOTIFICATION_ID_FRIEND_REQUEST = 5;
    public static final int NOTIFICATION_ID_GENERAL_RECEIVE = 4;

    // stage template type
    public final static int LAYOUT_STAGE_SCENE = 0;
    /**
     * Stage layouts are numbered 0 to 4, and the game layouts continue with 5 and 6, so stage and
     * game layouts do not overlap.
     */
    public final static int LAYOUT_STAGE_RECOGNITION = 1;
    public final static int LAYOUT_STAGE_INFORMATION = 2;
    public final static int LAYOUT_STAGE_CONTENT_TYPE = 3;
    public final static int LAYOUT_STAGE_CONTENT_TYPE_TEXT = 4;

    // puzzle type
    public final static int PUZZLE_GOOGLE_MAP = 5;
    /**
     * PUZZLE_GOOGLE_MAP and PUZZLE_FREE_GOOGLE_MAP equal LAYOUT_GAME_REVIEW and
     * LAYOUT_GAME_INFORMATION (5 and 6), so the number alone does not say which set it came from.
     */
    public final static int PUZZLE_FREE_GOOGLE_MAP = 6;

    // game template type
    public final static int LAYOUT_GAME_REVIEW = 5;
    public final static int LAYOUT_GAME_INFORMATION = 6;

    // login activity template type
    public static final int LAYOUT_LOGIN_ACT_PSW_LOGIN = 0;
    /**
     * Login layouts restart at 0 and overlap the stage layout numbers.
     */
    public static final int LAYOUT_LOGIN_ACT_PSW_SIGNUP = 1;
    public static final int LAYOUT_LOGIN_ACT_PSW_LOGIN_VIEW = 2;

    // game_data_status
    public static final int GAME_DATA_STATUS_NO_GAME = 0;
    /**
     * Three states from 0 to 2; a new version counts as its own state, 2, not as have-game plus a
     * flag.
     */
    public static final int GAME_DATA_STATUS_HAVE_GAME = 1;
    public static final int GAME_DATA_STATUS_HAVE_GAME_NEW_VERSION = 2;

    // game review buttons
    public static final int GAME_REVIEW_BUTTON_ALL_CLICKABLE = 0;
    /**
     * After the two all-or-nothing states, each ON value is even and its OFF value is one higher:
     * time is 2 and 3, sequence is 4 and 5.
     */
    public static final int GAME_REVIEW_BUTTON_ALL_DISCLICKABLE = 1;
    public static final int GAME_REVIEW_BUTTON_CHANGE_TIME_ON = 2;
    public static final int GAME_REVIEW_BUTTON_CHANGE_TIME_OFF = 3;
    public static final int GAME_REVIEW_BUTTON_SEQUENCE_ON = 4;
    public static final int GAME_REVIEW_BUTTON_SEQUENCE_OFF = 5;

    // search City
    public static final String CITY_ID = "city_id";
    public static final String CITY_NAME = "city_name";
    public static final String CITY_NAME_JP = "city_name_jp";
    public static final String CITY_NAME_ENG = "city_name_eng";
    public static final String CITY_IMAGE = "city_image";
    public static final String CITY = "city";
    public static final String CITIES = "cities";
    public static final String COUNTRY_ID = "country_id";
    public static final String COUNTRY_NAME = "country_name";
    public static final String COUNTRY_NAME_JP = "country_name_jp";
    public static final String COUNTRY_LIST = "country_list";
    public static final String COUNTRY_NAME_ENG = "country_name_eng";
    public static final String COUNTRY_IMAGE = "country_image";
    public static final String COUNTRY = "country";
    public static final String CITY_LIST = "city_list";
    public static final String REGION = "region";
    /**
     * Language tags use hyphens, so zh-TW matches Locale.toLanguageTag output but not
     * Locale.toString, which gives zh_TW.
     */
    public static final String REGION_SIM_CHINESE = "zh";
    public static final String REGION_TRA_CHINESE = "zh-TW";
    public static final String REGION_ENGLISH = "en";
    public static final String REGION_JAPANESE = "ja";

    // info
    public static final String NEW_GAME = "new_game";

    // for bluetooth
    public static final String BCN_ID = "bcn_id";
    /**
     * Parallel to the IBEA_ keys; the same suffixes are prefixed bcn_ instead.
     */
    public static final String BCN_DATA_QUERY_ID = "bcn_data_query_id";
    public static final String BCN_UUID = "bcn_UUID";
    public static final String BCN_MAJOR = "bcn_major";
    public static final String BCN_MINOR = "bcn_minor";
    public static final String BCN_PLACE = "bcn_place";
    public static final String BCN_SUB_PLACE = "bcn_subplace";
    public static final String BCN_NAME = "bcn_name";
    /**
     * The only beacon key here with no ibea_ counterpart.
     */
    public static final String BCN_BATTERY_LEVEL = "bcn_battery_level";
    public static final String BCN_RSSI = "bcn_rssi";

    public static final String RIGHT_IMAGE = "right_image";
    public static final String LEFT_IMAGE = "left_image";
    public static final String CORNER_MAP = "corner_map";

    // game seekbar
    public static final double CORNER_EXTEND_FACTOR = 0.05;

    public static final String ANDROID = "android";
    /**
     * The apk version keys share the apk_version prefix; the bare APK_VERSION is a separate field
     * from the _CODE, _NAME and other suffixed ones.
     */
    public static final String APK_VERSION = "apk_version";
    public static final String APK_VERSION_CODE = "apk_version_code";
    public static final String APK_VERSION_HINT = "apk_version_hint";
    public static final String APK_VERSION_ID = "apk_version_id";
    public static final String APK_VERSION_MESSAGE = "apk_version_message";
    public static final String APK_VERSION_NAME = "apk_version_name";
    public static final String APK_VERSION_URL = "apk_version_url";

    // picture
    public static final String PICTURE = "picture";
    public static final String BMP = "bmp";

    // user relation type
    public static final String FRIEND_ID = "friend_id";
    /**
     * The constant names say status, but the texts are user_relationship and follow_type.
     */
    public static final String FRIEND_STATUS = "user_relationship";
    public static final String FOLLOW_STATUS = "follow_type";

    /**
     * Friend states run from 0, not a friend, to 3, a friend; SEND and INVITED are 1 and 2.
     */
    public static final int FRIEND_STATUS_NO_FRIEND = 0;
    public static final int FRIEND_STATUS_SEND = 1;
    public static final int FRIEND_STATUS_INVITED = 2;
    public static final int FRIEND_STATUS_FRIEND = 3;

    /**
     * FOLLOW is 0 and CANCEL is 1, the opposite order from the friend statuses, where 0 means no
     * relation.
     */
    public static final int FOLLOW_STATUS_FOLLOW = 0;
    public static final int FOLLOW_STATUS_CANCEL = 1;

    // social network trigger field
    public static final String FRIEND_FUNCTION_TYPE = "friend_function_type";
    public static final String FOLLOW_FUNCTION_TYPE = "follow_function_type";
    public static final String LIST = "list";
    public static final String USER_REPORT = "user_report";
    public static final String POSITION = "position";
    public static final String MAP_TYPE = "map_type";

    // user relation type in social
    public static final int TYPE_INVITE = 0;
    /**
     * Invite actions are numbered 0 to 3. The search types and update types below also start at 0,
     * so the three sets overlap.
     */
    public static final int TYPE_ACCEPT = 1;
    public static final int TYPE_REFUSE = 2;
    public static final int TYPE_CANCEL_INVITE = 3;

    /**
     * Search types from 0 to 2; their numbers match TYPE_INVITE, TYPE_ACCEPT and TYPE_REFUSE.
     */
    public static final int TYPE_FRIEND_SEARCH = 0;
    public static final int TYPE_FOLLOW_SEARCH = 1;
    public static final int TYPE_INVITE_SEARCH = 2;

    // update social relation status
    public static final int TYPE_UPDATE_FRIEND_CANCEL = 0;
    /**
     * Only two update actions: 0 cancels and 1 accepts, the reverse of the TYPE_ invite order,
     * where 1 is accept and 2 is refuse.
     */
    public static final int TYPE_UPDATE_FRIEND_ACCEPT = 1;

    // notification data type
    public static final String NOTIFICATION_DATA = "notification_data";
    /**
     * Keys for notification payloads; the _ARRAY keys name lists of ids.
     */
    public static final String NOTIFICATION_PENDING_ID = "notification_pending_id";
    public static final String NOTIFICATION_ID_ARRAY = "notification_id_array";
    public static final String INVITE_ID_ARRAY = "invite_id_array";
    public static final String FOLLOW_ID_ARRAY = "follow_id_array";

    /**
     * Pending targets numbered 0 to 3 with no gaps.
     */
    public static final int NOTI_PENDING_GUIDE_INFO = 0;
    public static final int NOTI_PENDING_NOTI_LIST = 1;
    public static final int NOTI_PENDING_USER_INFO = 2;
    public static final int NOTI_PENDING_INVITING_LIST = 3;
    public static final String SIMPLE_URL = "simple_url";

    /**
     * New-item kinds from 0 to 2, overlapping the pending target numbers above.
     */
    public static final int NOTIFICATION_NEW_COMMENT = 0;
    public static final int NOTIFICATION_NEW_FRIEND = 1;
    public static final int NOTIFICATION_NEW_GUIDE = 2;
    public static final String NOTIFICATION_UNREAD_COUNT = "notification_unread_count";

    // data type
    public final static String NOTIFICATION_TIME = "notifications_time";
    /**
     * Same text as SQL_USER_CHAT_TIME, chat_time. NOTIFICATION_TIME is notifications_time, with a
     * plural.
     */
    public final static String CHAT_TIME = "chat_time";

    // notification type
    public static final String NOTIFICATION_TYPE = "notification_type";
    /**
     * Camel case, myFilter, like DIR_FILTER.
     */
    public static final String MY_FILTER = "myFilter";
    public static final String NOTIFICATION_COMMENT_REPLY = "comment_reply";
    public static final String NOTIFICATION_GUIDE_COMMENT = "guide_comment";
    public static final String NOTIFICATION_GUIDE_CREATE = "guide_create";
    public static final String NOTIFICATION_USER_FOLLOW = "user_follow";
    public static final String NOTIFICATION_ALLOW_RECEIVE = "notifications_allow_receive";
    public static final String NOTIFICATION_ALLOW_SOUND = "notifications_allow_sound";
    /**
     * Each type-allow key is notifications_allow_type_ followed by one notification type, for
     * example comment_reply gives notifications_allow_type_comment_reply. The join is written out
     * by hand, so renaming a type means editing its allow key too.
     */
    public static final String NOTIFICATION_ALLOW_COMMENT_REPLY = "notifications_allow_type_comment_reply";
    public static final String NOTIFICATION_ALLOW_GUIDE_COMMENT = "notifications_allow_type_guide_comment";
    public static final String NOTIFICATION_ALLOW_GUIDE_CREATE = "notifications_allow_type_guide_create";
    public static final String NOTIFICATION_ALLOW_USER_FOLLOW = "notifications_allow_type_user_follow";
    /**
     * The to_ keys are separate values from the type keys above and do not share their texts.
     */
    public static final String NOTIFICATION_TO_GUIDE_COMMENT = "to_guide_comment";
    public static final String NOTIFICATION_TO_USER_FOLLOWED = "to_user_followed";
    public static final String NOTIFICATION_TO_SOCIAL_LIST = "to_social_list";
    public static final String NOTIFICATION_TO_GUIDE_SELF_COMMENT = "to_guide_self_comment";
    public static final String NOTIFICATION_TO_USER_INFO = "to_user_info";
    public static final String NOTIFICATION_TO_GUIDE_INFO = "to_guide_info";


    // chat request data
    public static final String CORRECT_OR_WRONG = "correct_or_wrong";
    /**
     * Request data keys in lower snake case; correct_or_wrong holds both outcomes under one name.
     */
    public static final String SOLVING_CONTENT = "solving_content";
    public static final String GUIDE_MODE = "guide_mode";
    public static final String ANSWER_COUNT = "answer_count";
    public static final String STAGE_STATUS = "stage_status";
    public static final String USER_ACCOUNT = "user_account";
    public static final String USER_ACCOUNT_EMAIL = "user_account_email";
    public static final String NEW_USER = "new_user";
	public static final String FROM_CAMERA = "from_camera";
	public static final String FOR_VISUALLY_IMPAIRED = "for_visually_impaired";

    /**
     * Request codes 4 and 5 follow on from 1 to 3 used above; 5 is also LAYOUT_GAME_REVIEW.
     */
    public static final int REQUEST_EDIT_GUIDE = 4;
    public static final int REQUEST_CREATE_GUIDE = 5;
    /**
     * Image base names in camel case with no extension, like the stage and spot names near the
     * top.
     */
    public static final String NAME_GAME_IMAGE = "gameImg";
    public static final String NAME_GAME_MEDIUM_IMAGE = "gameMediumImg";
    public static final String NAME_GAME_SMALL_IMAGE = "gameSmallImg";
    public static final String TEMP_GAME_IMAGE = "tempGameImage";
    public static final String TEMP_CONTENT_ONE_IMAGE = "tempContentOneImage";
    public static final String NAME_GUIDE_IMAGE = "guideImage";
    public static final String NAME_GUIDE_SMALL_IMAGE = "guideSmallImage";
    public static final String NAME_GUIDE_MEDIUM_IMAGE = "guideMediumImage";
    /**
     * Starts with a capital C, unlike the other image base names, which start lower case.
     */
    public static final String NAME_CONTENT_ONE_IMAGE = "ContentOneImg";
    /**
     * STAGE_ID, STAGE_NAME, STAGE_LAT and STAGE_LONG equal their SQL_STAGE_ counterparts, so keys
     * and columns share these names.
     */
    public static final String STAGE_ID = "stage_id";
    public static final String STAGE_NAME = "stage_name";
    public static final String STAGE_LAT = "stage_lat";
    public static final String STAGE_LONG = "stage_long";
    public static final String STAGE_FOR_DETECTION = "stage_for_detection";
    /**
     * Two stage outcome codes, 2 and 3; 0 and 1 are not defined here.
     */
    public static final int STAGE_COMPLETE = 2;
    public static final int STAGE_FAIL = 3;

    // toolEvent request data
    public static final String PAGE_SOURCE = "pageSource";

    /**
     * MAP and MAPS differ by one letter; MAP equals the table name DB_NAME_MAP_DATA.
     */
    public static final String MAP = "map";
    public static final String MAPS = "maps";
    public static final String CONTENT = "content";
    public static final String SIZE = "size";
    public static final String STATE = "state";
    public static final String IMAGE_ARRAY = "image_array";
    public static final String TEXT = "text";
    /**
     * Instruction columns pair an image with its _uri, as the content type columns do.
     */
    public static final String SQL_INSTRUCTION_ID = "instruction_id";
    public static final String SQL_INSTRUCTION_ORDER = "instruction_order";
    public static final String SQL_INSTRUCTION_IMAGE = "instruction_image";
    public static final String SQL_INSTRUCTION_IMAGE_URI = "instruction_image_uri";
    public static final String VISIT_TIMES = "visit_times";
    public static final String HOTWORD = "hotword";

    public static final String RESULT_IMAGE = "result_image";

    /**
     * These carry a .php file name and no slashes, so each is a complete script name placed after
     * a base that ends in a slash.
     */
    public static final String URL_GET_TOKEN = "get_token_user_id.php";
    public static final String URL_UPLOAD_FETCH_USER_ID_FB = "signup_login_fb.php";
    public static final String URL_UPLOAD_FETCH_USER_ID_ACCOUNT = "signup_login_account.php";
    public static final String URL_COMM_DOWNLOAD_GPS_FRIEND = "comm_download_gps_friend.php";
    /**
     * These start with a slash, so they join after a segment that lacks one. For example,
     * URL_USER, an id such as 42 and this piece give user/42/friend_list.
     */
    public static final String URL_COMM_DOWNLOAD_FRIEND_LIST = "/friend_list";
    public static final String URL_COMM_DOWNLOAD_FOLLOWING_LIST = "/follow_list";
    public static final String URL_COMM_DOWNLOAD_FOLLOWER_LIST = "/follower_list";
    public static final String URL_COMM_DOWNLOAD_INVITING_LIST = "/invite_list";
    public static final String URL_COMM_DOWNLOAD_USER_GUIDE = "/guides";
    public static final String URL_COMM_DOWNLOAD_USER_INFORMATION = "/information";
    public static final String URL_COMM_DOWNLOAD_NOTIFICATION_LIST = "/notification_list";
    public static final String URL_COMM_FUNCTION_FRIEND = "/friend_method";
    public static final String URL_COMM_FUNCTION_FOLLOW = "/follow_method";
    public static final String URL_COMM_UPDATE_NOTIFICATION_STATUS = "/notification_status";
    public static final String URL_COMM_PULL_NOTIFICATION_UPDATE = "/background_notice_list";
    public static final String URL_COMM_DOWNLOAD_UPDATE_COUNT = "/uncheck_count";
    public static final String URL_DOWNLOAD_USER_FRIEND_FUNCTION_LIST = "/friend_function_list";
    /**
     * Unlike its neighbours, it has no leading slash, so it joins straight after a base ending in
     * one.
     */
    public static final String URL_COMM_SEARCH_USER = "user/search";
    public static final String URL_UPLOAD_USER_IMAGE = "/image";
    public static final String URL_UPDATE_USER_INTRO = "/intro";
    public static final String URL_UPDATE_USER_GAME_RECOMMEND = "/recommend";
    public static final String URL_UPDATE_USER_GAME_PRIVACY = "/publicity";
    /**
     * Same text as URL_COMM_DOWNLOAD_USER_INFORMATION, /information. What it reaches depends only
     * on the prefix it is joined to.
     */
    public static final String URL_DOWNLOAD_GAME_INFORMATION = "/information";
    public static final String URL_UPDATE_DOWNLOAD_TIMES = "/download_count";
    public static final String URL_DOWNLOAD_GAME_COMMENT = "/comments";
    public static final String URL_SEND_USER_CHAT_MESSAGE = "/message";
    public static final String URL_UPDATE_GAME_COMMENT = "/update_comment";
    public static final String URL_TICKET_SET = "/ticket_set";
    public static final String URL_LOTTERY = "/lottery";

    // new type url
    public static final String URL_API_DOMAIN = "https://service.example/api/";
    /**
     * The API, mobile API and web bases are each written out in full rather than built from
     * URL_NEW_DOMAIN. Moving to another host means editing all four.
     */
    public static final String URL_MOBILE_API_DOMAIN = "https://service.example/mApi/";
    public static final String URL_DOMAIN = "https://service.example/web/";
    public static final String URL_NEW_DOMAIN = "https://service.example/";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String URL_FORGET_PASSWORD = "PasswordForget";
    public static final String URL_SIGNUP = "sign";
    public static final String URL_PIXNET_LOGIN = "pixnet/login/oauth";
    public static final String URL_LOGIN = "login";
    public static final String URL_LOGIN_WITH_TOKEN = "loginWithToken";
    public static final String URL_FCM_TOKEN = "fcm/mobile_device";
    public static final String URL_TRAVELER_SIGN_FORM = "travelerApplyView";
    public static final String URL_TRAVELER_SIGN_CLASS = "traveler_apply";
    public static final String URL_NOTIFICATION_LIST = "notifications/list";
    public static final String URL_NEWS = "news";
    /**
     * URL_S3_GUIDE and URL_S3_GUIDE_POP repeat this base with a folder added, but they are written
     * out, so changing this field does not move them.
     */
    public static final String URL_S3_IP = "https://s3-ap-northeast-1.amazonaws.com/example-storage/";
    public static final String URL_S3_GUIDE = "https://s3-ap-northeast-1.amazonaws.com/example-storage/guide_zip/";
    public static final String URL_S3_GUIDE_POP = "https://s3-ap-northeast-1.amazonaws.com/example-storage/guide/";
    public static final String URL_S3_IMAGE_1 = "https://s3-ap-northeast-1.amazonaws.com/example-storage/user/";
    /**
     * The three image pieces leave two gaps. Filling both with 42 gives a tail of
     * user/42/user_42.jpg after the storage base.
     */
    public static final String URL_S3_IMAGE_2 = "/user_";
    public static final String URL_S3_IMAGE_3 = ".jpg";
    public static final String URL_APP_VERSION_CHECK = "app/version/check";
    /**
     * An absolute URL, unlike the relative endpoints, so it is used alone and not joined to any of
     * the bases above.
     */
    public static final String URL_RECAPTCHA_SITE_VERIFY = "https://www.google.com/recaptcha/api/siteverify";

    public static final String URL_ACCOUNT_INFO = "account/info";
    public static final String URL_UPDATE_EMAIL = "update/email";
    public static final String URL_UPDATE_PASSWORD = "update/password";

    public static final String URL_DOWNLOAD_CHECK = "download/check";
    /**
     * Relative paths in this block have neither leading nor trailing slashes, so each goes
     * directly after a base that ends in one.
     */
    public static final String URL_DOWNLOAD_UPDATE = "update_list/new";
    public static final String URL_DOWNLOAD_REGION_LIST = "countries_with_cities";
    public static final String URL_DOWNLOAD_SPONSOR_LIST = "sponsors";
    public static final String URL_DOWNLOAD_USERS = "users";
    public static final String URL_DOWNLOAD_ABOUT_CONTENT = "app/information";

    public static final String URL_DOWNLOAD_GUIDE = "guides";
    public static final String URL_GUIDE_LIST = "guide/list";
    public static final String URL_GUIDE_GROUP_INFO = "home/guide_group/info";
    public static final String URL_HOME_MAIN_DATA_GPS = "home/main/data/forGPS";
    public static final String URL_FOLLOW_LIST = "follow/list";
    public static final String URL_FOLLOW_UPDATE = "follow/update";
    public static final String URL_FAVORITE_UPDATE = "favorite/update";
    public static final String URL_SEARCH_GUIDE = "search";
    public static final String URL_SEARCH_FILTER = "search/filter";
    public static final String URL_HOME_MAIN_DATA = "home/main/data";
    public static final String URL_LIST_FILTER = "list/filter";
    public static final String URL_LIST_SEARCH = "list/search";
    public static final String URL_LIST = "list";
    public static final String URL_PAYMENT_CREATE_ORDER_GUIDE = "create_order";
    public static final String URL_PAYMENT_COMPLETE_TRANSACTION = "order_success";
    public static final String URL_TICKET_CHECKS = "ticket_checks";
    public static final String URL_HOT_SEARCH_WORD_LIST = "hot/search/word/list";
    public static final String URL_PURCHASED_ITEM = "purchased_item";
    public static final String URL_PURCHASED_TRANSFER = "purchased_item/transfer";
    public static final String URL_UPLOAD_ERROR_LOG = "upload_error_log";
    public static final String URL_USER_GUIDE_BEHAVIOR_RECORD_UPLOAD = "user/guide/behavior/record/upload";
    public static final String URL_USER_GUIDE_SPOT_RECORD_UPLOAD = "user/guide/spot/record/upload";
    public static final String URL_USER_GUIDE_RESTART = "user/guide/restart";
    public static final String URL_EVENT_RECORD_UPLOAD = "guide/event/record/upload";
    public static final String URL_UPDATE_PREVIEW_COUNT = "preview_count";
    public static final String URL_UPDATE_VISIT_COUNT = "visit_count";
    public static final String URL_APP_COVER = "appCoverImage";
	public static final String URL_CHECK_APK_VERSION = "apk/check_version";
	public static final String URL_GUIDE_COUPON_LIST = "guide/coupon/list";
	public static final String URL_GUIDE_COUPON_INFO = "guide/coupon/info";
	public static final String URL_GUIDE_COUPON_REDEEM = "guide/coupon/redeem";
	public static final String URL_COUPON_CHECK = "merchandise/coupon/check";
	/**
	 * These end with a slash, so an id joins them directly: URL_GUIDE and 42 give guide/42.
	 */
	public static final String URL_GUIDE = "guide/";
	public static final String URL_SPOT = "spots/";
	public static final String URL_USER = "user/";
	public static final String URL_AD = "ad/";
	public static final String URL_AD_CUSTOM_LIST = "ad/custom/list";
	public static final String URL_AD_CUSTOM_RECORD_UPLOAD = "ad/custom/record/upload";
	public static final String URL_FAST_AR_INFO = "fastar/info";
	public static final String URL_SURVEY_LIST = "survey/list";
	public static final String URL_SURVEY_SEND = "survey/send";
	public static final String URL_REPORT_ADD = "report/add";
	public static final String URL_USER_GUIDE_RECORD = "user/guide/record";

    public static final String URL_COMMENT_UPLOAD = "comment/upload";
    public static final String URL_COMMENT_LIST = "comment/list";

    public static final String URL_DELETE_RECORD = "delete_record";
    /**
     * Two more .php script names; they do not follow the slash-free route style used by the rest
     * of this block.
     */
    public static final String URL_UPDATE_STAGE = "upload_game_stage_data.php";
    public static final String URL_UPLOAD_GUIDE_ZIP = "upload_all_game_stage_data_zip.php";
    public static final String URL_SYNC = "sync";
    public static final String URL_INFO = "info";
    public static final String URL_LATEST_MESSAGE = "latest_message";
    public static final String URL_MESSAGE = "message";
    public static final String URL_TERMS_OF_PURCHASE= "TermsOfPurchase";
    public static final String URL_PAY = "pay/";
    /**
     * Follows an id, so URL_GUIDE, 42 and this piece give guide/42/preview, and URL_USER with
     * /page gives user/42/page.
     */
    public static final String URL_QR_CODE_USER_PREVIEW = "/page";
    public static final String URL_QR_CODE_GUIDE_PREVIEW = "/preview";
    public static final String URL_ABOUT = "aboutView";
    public static final String URL_FEEDBACK = "aboutContact";
    public static final String URL_EULA = "eula"; // eula
    public static final String URL_PRIVACY = "privacy"; // privacy

	public static final String STAGE_SCORE = "stage_score";

	// location content Attribute
	public static final String SPOT_VIDEO_MODE = "spot_video_mode";

	public static final String SPOT_VIDEO_PREVIEW_IMAGE_PATH = "spot_video_preview_image_path";
	public static final String SPOT_VIDEO_ID = "spot_video_id";


	/**
	 * Slash at the start and none at the end, the reverse of URL_USER and URL_GUIDE.
	 */
	public static final String PATH_USER = "/user";
	public static final String PATH_GUIDE = "/guide";


	/**
	 * Four GPS types, 1 to 4, declared out of numeric order; no constant here takes 0.
	 */
	public final static int GAME_CUSTOM_GPS_TYPE = 4;
	public final static int GAME_GOOGLE_MAP_GPS_TYPE = 2;
	public final static int STAGE_CONTENT_TARGET_PLACE_GPS_TYPE = 3;
	public final static int STAGE_CONSTRUCT_GPS_TYPE = 1;

	//arstudio_object
	public static final String ORIENTATION_X = "X";
	/**
	 * Axis names are single upper-case letters, unlike the lower-case keys around them.
	 */
	public static final String ORIENTATION_Y = "Y";
	public static final String ORIENTATION_Z = "Z";
	public static final String ORIENTATION_RESET = "orientation_reset";


    //arstudio_spot
	public final static String SPOT_GPS_DETECT_RANGE = "spot_gps_detect_range";
    /**
     * Spot AR keys; the image recognition keys pair a uri, a hint and a check field.
     */
    public final static String SPOT_AR_TYPE = "spot_ar_type";
    public final static String SPOT_AR_ORIENTATION= "spot_ar_orientation";
    public final static String SPOT_AR_IMAGE_RECOGNITION_URI= "spot_ar_image_recognition_uri";
    public final static String SPOT_AR_IMAGE_RECOGNITION_HINT= "spot_ar_image_recognition_hint";
    public final static String SPOT_AR_IMAGE_RECOGNITION_CHECK = "spot_ar_image_recognition_check";
	public final static String SPOT_AR_MOVE_SWITCH = "spot_ar_move_switch";
	public final static String SPOT_AR_ADVANCED_SWITCH = "spot_ar_advanced_switch";
    public final static String SPOT_IMAGE_COUNT= "spot_image_count";
    public final static String SPOT_RECOGNITION_RESULT_IMAGE_COUNT= "spot_recognition_result_image_count";
	public static final String SPOT_RELATION_GUIDE_ID = "spot_relation_guide_id";

	public static final String SPOT_EXTRA_LINK_IMAGE = "spot_extra_link_image";
	public static final String SPOT_EXTRA_LINK = "spot_extra_link";
	public static final String SPOT_LOCATION_GUIDANCE = "spot_location_guidance";
	public static final String SPOT_LOCATION_TYPE = "spot_location_type";

	/**
	 * Three ways of moving on, numbered 0 to 2.
	 */
	public static final int WAY_NEXT_CLICK = 0;
	public static final int WAY_POPBUTTON_CLICK = 1;
	public static final int WAY_CONTENT_CLICK = 2;
	public static final String VIDEO_URL = "video_url";

    public static final String INTENT_TYPE = "intent_type";

	public static final String TARGET_29_FILE_SPACE_TRANSFER_RECORD = "target_29_file_space_transfer_record";

	public static final String SHARE_CODE = "share_code";
	public static final String DISTANCE_ADJUST = "distance_adjust";
	public static final String SIGNAL_ADJUST = "signal_adjust";
	public static final String CONTINUE_GAME = "continue_game";

	public static final String EVENT = "event";

	// showcase
	public static final String SHOWCASE_CHECK_NORMAL_AR_ARCORE = "showcase_check_normal_ar_arcore";
	public static final String SHOWCASE_CHECK_ARCORE_AUGMENTED_IMAGE = "showcase_check_arcore_augmented_image";

	//spot voice wave
	public static final String VOICE_PLAY = "voice_play";
	/**
	 * Upper-case texts, so an equality test against play or stop in lower case fails.
	 */
	public static final String SOUND_PLAYING_PLAY = "PLAY";
	public static final String SOUND_PLAYING_STOP = "STOP";


	public static final String TUTORIAL_PREFERENCES = "tutorial_preferences";
	public static final String QR_SCANNER_TUTORIAL = "qr_scanner_tutorial";

	/**
	 * Store handles run from 331 to 340. Each _REC value is its base plus 5: ONE is 331 and
	 * ONE_REC is 336.
	 */
	public static final int HANDLE_STORE_ONE_ACTIVITY = 331;
	public static final int HANDLE_STORE_TWO_ACTIVITY = 332;
	public static final int HANDLE_STORE_THREE_ACTIVITY = 333;
	public static final int HANDLE_STORE_FOUR_ACTIVITY = 334;
	public static final int HANDLE_STORE_FIVE_ACTIVITY = 335;
	public static final int HANDLE_STORE_ONE_ACTIVITY_REC = 336;
	public static final int HANDLE_STORE_TWO_ACTIVITY_REC = 337;
	public static final int HANDLE_STORE_THREE_ACTIVITY_REC = 338;
	public static final int HANDLE_STORE_FOUR_ACTIVITY_REC = 339;
	public static final int HANDLE_STORE_FIVE_ACTIVITY_REC = 340;
	public static final String STORE = "store";
	/**
	 * Five store slot keys; STORE on its own is a separate key, store.
	 */
	public static final String STORE_ONE = "store_one";
	public static final String STORE_TWO = "store_two";
	public static final String STORE_THREE = "store_three";
	public static final String STORE_FOUR = "store_four";
	public static final String STORE_FIVE = "store_five";
	public static final String STORE_ID = "store_id";
	public static final String STORE_NAME = "store_name";
	public static final String STORE_INTRO = "store_intro";
	public static final String STORE_IMAGE = "store_image";
	public static final String STORE_PHONE = "store_phone";
	public static final String STORE_ADDRESS = "store_address";
	public static final String STORE_INVOICE = "store_invoice";

	/*====Story===*/
	public static final String STORY_AFTER_CONTENT = "story_after_content";
	/**
	 * Story keys come in before and after sets, each with content, image and title.
	 */
	public static final String STORY_AFTER_IMAGE = "story_after_image";
	public static final String STORY_AFTER_TITLE = "story_after_title";
	public static final String STORY_BEFORE_CONTENT = "story_before_content";
	public static final String STORY_BEFORE_IMAGE = "story_before_image";
	public static final String STORY_BEFORE_TITLE = "story_before_title";

	public static final String EXHIBITOR_DATA = "exhibitor_data";
	public static final String EXHIBITOR_NAME ="exhibitor_name";
	public static final String EXHIBITOR_REGION ="exhibitor_region";
	public static final String EXHIBITOR_REGION_COLOR ="exhibitor_region_color";
	public static final String EXHIBITOR_TYPE ="exhibitor_type";
	public static final String EXHIBITOR_ID ="exhibitor_id";

	public static final String SPONSOR_LIST = "sponsor_list";
	public static final String SPONSOR_LARGE_IMAGE = "sponsor_large_image";
	public static final String SPONSOR_SMALL_IMAGE = "sponsor_small_image";
	public static final String SPONSOR_SHARE_IMAGE = "sponsor_share_image";
	public static final String SPONSOR_LINK = "sponsor_link";
	public static final String SPONSOR_INTRO = "sponsor_intro";
	/**
	 * Its text is short_intro, without the sponsor_ prefix that the other sponsor keys carry.
	 */
	public static final String SPONSOR_SHORT_INTRO = "short_intro";
	public static final String SPONSOR_NAME = "sponsor_name";

	/*=====login issue=====*/
	public static final String GOOGLE = "google";
	public static final String WECHAT = "wechat";
	public static final String FACEBOOK = "facebook";
	public static final String PIXNET = "pixnet";
	/**
	 * Unlike the bare keys, this text carries the app's package prefix, the form used for custom
	 * Intent actions; DOWNLOAD_RESULT follows the same pattern.
	 */
	public static final String LOGIN_MENU_ENTRANCE = "com.lorrelin.intent.login_menu_entrance";
	public static final String LOGIN_SKIP = "login_skip";
	public static final String LOGIN_TYPE = "login_type";
	public static final String WRONG_LOGIN_INFORMATION = "wrong_login_information";
	public static final String NEW_PASSWORD = "new_password";
	public static final String OLD_PASSWORD = "old_password";

	public static final String FACEBOOK_LOGIN_TOKEN = "facebook_login_token";
	public static final String EDIT_IMAGE = "edit_image";
	public static final String IS_HTML = "is_html";
	/**
	 * The text email is also EMAIL, so the permission name and the key compare equal.
	 */
	public static final String FB_PERMISSION_EMAIL = "email";
	public static final String FB_PERMISSION_BUSINESS_MANAGEMENT = "business_management";

	// shoppingcart
	public static final String ORDER_NAME = "order_name";
	/**
	 * Order item keys share the order_item prefix; ORDER_ITEM further down is the bare form.
	 */
	public static final String ORDER_ITEM_ID = "order_item_id";
	public static final String ORDER_ITEM_TYPE = "order_item_type";
	public static final String ORDER_ITEM_TYPE_ID = "order_item_type_id";
	public static final String ORDER_DATE = "order_date";
	public static final String ORDER_FILTER = "order_filter";
	public static final String HAS_PURCHASED = "has_purchased";
	public static final String HAS_GUIDE_COUPON = "has_guide_coupon";
	public static final String HAS_TICKET = "has_ticket";
	public static final String HAS_MERCHANDISE = "has_merchandise";
	public static final String MERCHANDISE_ID = "merchandise_id";
	public static final String MERCHANDISE_ITEM_ID = "merchandise_item_id";
	public static final String PURCHASE = "purchase";

	// credit card
	public static final String CREDIT_CARD_DUE_DATE_MONTH = "credit_card_due_date_month";
	/**
	 * Keys only; this class holds no card values.
	 */
	public static final String CREDIT_CARD_DUE_DATE_YEAR = "credit_card_due_date_year";
	public static final String CREDIT_CARD_HOLDER_NAME = "credit_card_holder_name";
	public static final String CREDIT_CARD_ID = "credit_card_id";
	public static final String CREDIT_CARD_NUMBER = "credit_card_number";
	public static final String CREDIT_CARD_PHONE_NUMBER = "credit_card_phone_number";
	public static final String CREDIT_CARD_SECURITY_CODE = "credit_card_security_code";

	public static final String MAP_WIDTH = "map_width";
	public static final String MAP_HEIGHT = "map_height";
	/**
	 * Map corner keys cover top-left, top-right and bottom-left, each with a lat and a long; no
	 * bottom-right key is declared.
	 */
	public static final String MAP_TOP_LEFT_LAT = "map_top_left_lat";
	public static final String MAP_TOP_LEFT_LONG = "map_top_left_long";
	public static final String MAP_TOP_RIGHT_LAT = "map_top_right_lat";
	public static final String MAP_TOP_RIGHT_LONG = "map_top_right_long";
	public static final String MAP_BOTTOM_LEFT_LAT = "map_bottom_left_lat";
	public static final String MAP_BOTTOM_LEFT_LONG = "map_bottom_left_long";
	public static final String MAP_CORRECTION_ANGLE = "map_correction_angle";
	public static final String MAP_SCALE = "map_scale";
	public static final String DELETE_GUIDE_RECORD_TIME = "delete_guide_record_time";
	public static final String DELETE_GUIDE_RECORD_DATA_ID = "delete_guide_record_data_id";
	public static final String FOLLOWING_COUNT = "following_count";
	public static final String FOLLOWED_COUNT = "followed_count";
	/**
	 * Same text as SQL_COMMUNITY_FOLLOW_COUNT, follow_num, while FOLLOWING_NUM is following_num.
	 */
	public static final String FOLLOW_NUM = "follow_num";
	public static final String USER_SCORE = "user_score";

	public static final String SQL_GUIDE_USER_ID = "guide_user_id";

	public static final String STORE_TEXT = "store_text";
	public static final String TEAM_CODE = "team_code";
	public static final String TEAM_SCORE = "team_score";
	public static final String TEAM_TIME = "team_time";
	public static final String SCHEDULE_EVENT = "schedule_event";
	public static final String SCHEDULE_EVENT_ID = "schedule_event_id";
	public static final String SCHEDULE_EVENT_HOLDER = "schedule_event_holder";
	public static final String SCHEDULE_EVENT_IMAGE = "schedule_event_image";
	public static final String SCHEDULE_EVENT_NAME = "schedule_event_name";
	public static final String SCHEDULE_EVENT_START_TIME = "schedule_event_start_time";
	public static final String SCHEDULE_EVENT_END_TIME = "schedule_event_end_time";
	public static final String SCHEDULE_EVENT_DESCRIPTION = "schedule_event_description";
	public static final String SCHEDULE_EVENT_PLACE = "schedule_event_place";
	public static final String SCHEDULE_ID = "schedule_id";
	public static final String SCHEDULE_IMAGE = "schedule_image";
	public static final String SCHEDULE_NAME = "schedule_name";
	public static final String SCHEDULE_DESCRIPTION = "schedule_description";
	public static final String SCHEDULE = "schedule";
	public static final String TEAM_NAME = "team_name";
	public static final String SHOW_PUZZLE_RESULT = "show_puzzle_result";

    public static final String INSTANT_ITEM_TEMP = "intstant_item_temp";

	/**
	 * Also the text of SQL_STAGE_ITEM and SQL_SPOT_ITEM.
	 */
	public static final String ITEM = "item";
	public static final String ITEM_ID = "item_id";
	public static final String ITEM_POSITION = "item_position";
	public static final String ITEM_STATUS = "item_status";
	public static final String ITEM_TYPE = "item_type";
	public static final String REMEMBER_PAYMENT_INFORMATION = "remember_payment_information";
	public static final String INTRO = "intro";
	public static final String IS_TEAM = "is_team";
	public static final String IS_USED = "is_used";
	public static final String CAN_INPUT_TEXT = "can_input_text";
	public static final String ITEM_NAME = "item_name";
	public static final String PUZZLE_TEAM_RESET = "puzzle_team_reset";
	public static final String ACTIVITY = "activity";
	public static final String ACTIVITY_NAME = "activity_name";
	public static final String ACTIVITY_ID = "activity_id";
	public static final String ACTIVITY_HOLDER = "activity_holder";
	public static final String ACTIVITY_START = "activity_start_time";
	public static final String ACTIVITY_END = "activity_end_time";
	public static final String ACTIVITY_IMAGE = "activity_image";
	public static final String ACTIVITY_DES_RULE = "activity_description_rule";
	public static final String ACTIVITY_DES_NOTICE = "activity_description_notice";
	public static final String ACTIVITY_DES_PRIZE = "activity_description_prize";
	public static final String ACTIVITY_PRIZE = "activity_prize";
	public static final String ACTIVITY_SHOW_STAMP = "activity_show_stamp";
	public static final String ACTIVITY_STAMP_COLLECT_COUNT = "activity_stamp_collect_count";

	public static final String MDSE_ID = "mdse_id";
	public static final String MDSE_PLACE = "mdse_place";
	public static final String MDSE_NAME = "mdse_name";
	public static final String MDSE_INTRO = "mdse_intro";
	public static final String MDSE_IMAGE = "mdse_image";
	public static final String MDSE_VOICE = "mdse_voice";
	public static final String MDSE_PRICE = "mdse_price";
	public static final String MDSE_TYPE_ID = "mdse_type_id";

	public static final String PRIZE_IMAGE = "prize_image";
	public static final String PRIZE_DESCRIPTION = "prize_description";

	public static final String ACTIVITY_OFFLINE_PRIZE_TITLE = "activity_offline_prize_title";
	public static final String ACTIVITY_OFFLINE_PRIZE_DESCRIPTION = "activity_offline_prize_description";
	public static final String STAMP = "stamp";
	public static final String STAMP_IMAGE = "stamp_image";
	/**
	 * Notification endpoints are relative with no leading slash, like the route paths above.
	 */
	public static final String URL_NOTIFICATION_SETTING = "notifications/setting";
	public static final String URL_NOTIFICATION_SETTING_UPDATE = "notifications/setting/update";
	public static final String URL_NOTIFICATION_UPLOAD_READ_STATUS = "notifications/read_status/upload";
	public static final String URL_NOTIFICATION_STATUS = "notifications/status";
	public static final String URL_NOTIFICATION_READ_STATUS_CLEAR = "notifications/read_status/clear";
	public static final String BEGINNING_TITLE = "beginning_title";
	public static final String BEGINNING_MESSAGE = "beginning_message";
	public static final String BEGINNING_IMAGE = "beginning_image";
	public static final String BEGINNING_VOICE = "beginning_voice";
	public static final String ENDING_TITLE = "ending_title";
	public static final String ENDING_MESSAGE = "ending_message";
	public static final String ENDING_IMAGE = "ending_image";
	public static final String ENDING_VOICE = "ending_voice";

	public static final String RANGE = "range";

    public static final String PUZZLE = "puzzle";
    public static final String PUZZLE_FINISH = "puzzle_finish";
    public static final String PUZZLE_ID = "puzzle_id";
    public static final String PUZZLE_ITEM = "puzzle_item";
    public static final String PUZZLE_ITEM_ID = "puzzle_item_id";
    public static final String PUZZLE_ITEM_WORD_PACK = "puzzle_item_word_pack";
    public static final String PUZZLE_NEW = "puzzle_new";
    /**
     * Same text as TYPE, type, without the puzzle_ prefix its name suggests.
     */
    public static final String PUZZLE_TYPE = "type";
    /**
     * Puzzle routes are relative with no leading slash; most begin with puzzle/team/.
     */
    public static final String URL_PUZZLE_TEAM_CHECK = "puzzle/team/check";
    public static final String URL_PUZZLE_TEAM_VIEW = "puzzle/team/build/view";
    public static final String URL_PUZZLE_STORY = "puzzle/story";
    public static final String URL_PUZZLE_TEAM_PERSONAL_CREATE = "puzzle/team/personal/create";
    public static final String URL_PUZZLE_RECORD_UPDATE = "puzzle/record/update";
    public static final String URL_PUZZLE_TEAM_MEMBER_VIEW = "puzzle/team/members/view";
    public static final String URL_PUZZLE_TEAM_ROUTE_CHOOSE = "puzzle/team/route/choose";
    public static final String URL_PUZZLE_TEAM_SCORE_VIEW = "puzzle/team/score/view";
    public static final String URL_PUZZLE_LEADERBOARD = "puzzle/team/leaderboard";
    public static final String URL_PUZZLE_TEAM_ROUTE_STATUS = "puzzle/team/route/status";
    public static final String URL_PUZZLE_TEAM_JOIN = "puzzle/team/join";
    public static final String URL_PUZZLE_TEAM_CREATE = "puzzle/team/create";
	public static final String URL_PUZZLE_TEAM_FINISH_VIEW = "puzzle/team/finish/view";
    public static final String URL_PUZZLE_PROGRESS_RECORD = "puzzle/user/progress/record";
    public static final String URL_PUZZLE_PROGRESS_RESET = "puzzle/user/progress/reset";

    public static final String QRCODE_IMAGE = "qrcode_image";
    public static final String SPOT_QRCODE_TEXT = "spot_qrcode_text";

	//guideNavigatorActivity
	public static final String GUIDE_SMALL_IMG = "guide_small_image";
	/**
	 * Guide navigator keys are the navigator keys with guide_ added, so the two sets never
	 * collide.
	 */
	public static final String GUIDE_MEDIUM_IMG = "guide_medium_image";
	public static final String GUIDE_NAVIGATOR_CREATED_GAME_NUM = "guide_game_create_num";
	public static final String GUIDE_NAVIGATOR_IDENTITY = "guide_user_auth";
	public static final String GUIDE_NAVIGATOR_RECOMMENDED_GAME_NUM = "guide_game_recommend_num";
	public static final String NAVIGATOR_CREATED_GAME_NUM = "game_create_num";
	public static final String NAVIGATOR_IDENTITY = "user_auth";
	public static final String NAVIGATOR_RECOMMENDED_GAME_NUM = "game_recommend_num";

	// user identity
	public static final int IDENTITY_GUEST = 0;
	/**
	 * Identities are 0, 1, 2 and 4; no constant takes 3.
	 */
	public static final int IDENTITY_OFFICIAL = 1;
	public static final int IDENTITY_TRAVELER = 2;
	public static final int IDENTITY_ADMIN = 4;

    //tutorial
    public static final String TRAVELER_STATUS = "traveler_status";
    public static final String TRAVELER = "traveler";

    public static final String PRE_USER_ID = "pre_user_id";

    public static final String CHAT_ALLOW_RECEIVE = "chat_allow_receive";
    public static final String CHAT_ALLOW_SOUND = "chat_allow_sound";
    public static final String CHAT_MESSAGE = "chat_message";
    public static final String CHAT_FROM_USER_ID = "chat_from_user_id";

    public static final String SHOW_END_AR = "show_end_ar";

    /**
     * Read by NULL_URI at the top of the class, so changing this text changes the string form of
     * that Uri too.
     */
    public static final String NULL_STRING = "null_string";
    /**
     * game_indoor_or_outdoor differs from GUIDE_INDOOR_OR_OUTDOOR, guide_indoor_or_outdoor; they
     * are two separate keys.
     */
    public static final String INDOOR_OR_OUTDOOR = "game_indoor_or_outdoor";
    public static final String GAME_COMMENT = "game_comment";
    public static final String GUIDE_ZIP = "guide_zip";
    public static final String GUIDE_ZIP_VERSION = "guide_zip_version";
    public static final String DIFFICULTY = "difficulty";
    public static final String GUIDE_HASHTAG = "guide_hashtag";
    public static final String GUIDE_GROUP = "guide_group";
    public static final String GUIDE_ESTIMATED_TIME_HOUR = "guide_estimated_time_hour";
    public static final String GUIDE_ESTIMATED_TIME_MINUTE = "guide_estimated_time_minute";
    public static final String GUIDE_SURVEY = "guide_survey";
    public static final String GUIDE_LANGUAGE = "guide_language";
    public static final String GUIDE_ZIP_SIZE = "guide_zip_size";
    public static final String DOWNLOAD_PROGRESS_UPDATE = "download_progress_update";
    public static final String PURCHASED_ITEM_ID = "purchased_item_id";
    public static final String ITEM_ATTRIBUTE_ID = "item_attribute_id";
    public static final String GUIDE_RECOMMEND_NUM = "guide_recommend_num";
	public static final String GUIDE_NUM = "guide_num";
	public static final String GUIDE_RECOMMEND_LABEL = "guide_recommend_label";
	public static final String NEW_FRIEND_COUNT = "new_friend_count";
	public static final String NEW_INVITE_COUNT = "new_invite_count";
	public static final String NEW_INVITE_NUM = "new_invite_num";
	public static final String NEW_NOTIFICATION_COUNT = "new_notification_count";
	public static final String NEW_NOTIFICATION_NUM = "new_notification_num";
	public static final String GUIDE_CREATED_NUM = "guide_create_num";
	public static final String GUIDE_PURCHASED_NUM = "guide_purchased_num";

	public static final String IS_VALID = "is_valid";
	public static final String DISPLAY_TYPE = "display_type";
	public static final String BATCH = "batch";
	public static final String GUIDE_PUBLICITY = "guide_publicity";

	//UserGuide
	public static final String GUIDE_INTRO = "guide_intro";
	public static final String GUIDE_RESERVATION = "guide_reservation";
	public static final String GUIDE_CREATED_COUNT = "guide_create_count";
	public static final String GUIDE_DOWNLOAD_COUNT = "guide_download_count";
	public static final String GUIDE_FAVORITE_COUNT = "guide_favorite_count";
	public static final String GUIDE_PURCHASED_COUNT = "guide_purchased_count";
	public static final String GUIDE_VIEW_COUNT = "guide_view_count";
	public static final String GUIDE_NEW = "guide_new";
	public static final String GUIDE_NO_AD = "guide_no_ad";
	public static final String GUIDE_POP_VERSION = "guide_pop_version";
	public static final String GUIDE_POP_URL = "guide_pop_url";
	public static final String GUIDE_PUZZLE_DIFFICULTY = "guide_puzzle_difficulty";
	public static final String GUIDE_START_TIPS_DISPLAY = "guide_start_tips_display";
	public static final String GUIDE_RELATION_LIST = "guide_relation_list";
	public static final String GUIDE_AVG_RANK = "guide_avg_rank";
	public static final String GUIDE_UPDATE_TIME = "guide_update_time";
	public static final String GUIDE_INDOOR_OR_OUTDOOR = "guide_indoor_or_outdoor";
	public static final String GUIDE_LATITUDE = "guide_index_gps_lat";
	public static final String GUIDE_LONGITUDE = "guide_index_gps_long";
	public static final String GUIDE_SPOT_VOICE_CHECK = "guide_spot_voice_check";
	/**
	 * GUIDE_EVENT and GUIDE_TRIGGER carry no guide_ prefix; GUIDE_EVENT equals EVENTS.
	 */
	public static final String GUIDE_EVENT = "events";
	public static final String GUIDE_EVENT_TRIGGER = "event_triggers";
	public static final String IS_PURCHASED = "is_purchased";
	public static final String IS_NECESSARY = "is_necessary";

	// guide comments
	public static final String GUIDE_COMMENT_CONTENT = "guide_comment_content";
	public static final String GUIDE_COMMENT_RANK = "guide_comment_rank";
	public static final String GUIDE_COMMENT_REPLY_CONTENT = "guide_comment_reply_content";
	public static final String GUIDE_COMMENT_REPLY_TIME = "guide_comment_reply_update_time";
	public static final String GUIDE_COMMENT_REPLY_USER_NAME = "guide_comment_reply_user_name";
	public static final String GUIDE_COMMENT_TIME = "guide_comment_update_time";

	public static final String CURRENT_GUIDE = "currentGuide";
	public static final String GUIDE_LOCATION_EXIT_GUIDANCE = "guide_location_exit_guidance";
	/**
	 * A currency prefix; placed before an amount of 150, it gives NT$150.
	 */
	public static final String PRICE_NEW_TAIWAN_DOLLARS = "NT$";
	public static final String ORDER_ITEM = "order_item";

	public static final String SCAN_ALERT = "scan_alert";
	public static final String BACK_HANDLE = "back_handle";

	public static final String USE_LANDSCAPE = "use_landscape";

	/**
	 * CREATE_GAMES, CREATE_FIRST_TIME and CREATE_NOT_REFRESH are all 0, and the refresh pair
	 * reuses 0 and 1, so these ints belong to separate sets.
	 */
	public static final int CREATE_GAMES = 0;
	public static final int CREATE_FIRST_TIME = 0;
	public static final int CREATE_HAVE_TEMP_DATA = 1;
	public static final int CREATE_ANOTHER_STAGE = 2;
	public static final int CREATE_EDIT_STAGE = 3;
	public static final int CREATE_RECEIVE_IMAGE_SINGLE = 4;
	public static final int CREATE_RECEIVE_IMAGE_MULTIPLE = 5;
	public static final int CREATE_NOT_REFRESH = 0;
	public static final int CREATE_REFRESH = 1;

	/**
	 * Temporary image base names in camel case, parallel to the NAME_ names above.
	 */
	public static final String TEMP_REC_STAGE_IMAGE = "tempStageImage";
	public static final String TEMP_REC_RESULT_IMAGE = "tempResultImage";
	public static final String TEMP_REC_SCENE_IMAGE = "tempSceneImage";

	public static final String SHOW_DIALOG = "show_dialog";

	/**
	 * Temp data kinds, numbered 0 to 2.
	 */
	public static final int TEMP_TYPE_STAGE_DATA = 0;
	public static final int TEMP_TYPE_GAME_DATA = 1;
	public static final int TEMP_TYPE_REVIEW_DATA = 2;


	public static final String TITLE = "title";
	public static final String PLAY_TIME = "play_time";
	public static final String SELF = "self";
	public static final String IS_LEADER = "is_leader";
	public static final String SECRET = "secret";
	public static final String SIGN_LANGUAGE_VIDEO_CLICK = "sign_language_video_click";
	public static final String SPOT_SIGN_LANGUAGE_VIDEO = "spot_sign_language_video";
	public static final String DISTANCE = "distance";

	//drawer
	public static final String UPDATE_GUIDE_LIST = "update_guide_list";
	/**
	 * The update keys share an update_ prefix; DIRECT and a few others in the group do not.
	 */
	public static final String UPDATE_BP_COUNT = "update_bp_count";
	public static final String UPDATE_DRAWER = "update_drawer";
	public static final String UPDATE_GALLERY = "update_gallery";
	public static final String UPDATE_SOCIAL_STATUS = "update_social_status";
	public static final String UPDATE_CHAT_ICON = "update_chat_icon";
	public static final String UPDATE_STATUS = "update_status";
	public static final String DIRECT = "direct";
	public static final String UPDATE_USER_INFO = "update_user_info";
	public static final String CAPTION = "caption";
	public static final String DESCRIPTION = "description";
	public static final String VIDEO_THUMBNAIL = "video_thumbnail";
	public static final String ALT = "alt";
	public static final String UPDATE_COUPON_LIST = "update_coupon_list";
	public static final String UPDATE_CHAT_LIST_SELF = "update_chat_list_self";
	public static final String UPDATE_USER_LIST = "update_user_list";
	public static final String UPDATE_CHAT_LIST = "update_chat_list";

	// ad
	public static final String AD_CUSTOM = "ad_custom";
	/**
	 * The custom ad placement texts carry no ad_ prefix.
	 */
	public static final String AD_CUSTOM_HOME_AFTER_RECOMMEND = "home_after_recommend";
	public static final String AD_CUSTOM_HOME_BEFORE_GROUP = "home_before_group";
	public static final String AD_DESCRIPTION = "ad_description";
	public static final String AD_ID = "ad_id";
	public static final String AD_IMAGE = "ad_image";
	public static final String AD_LOCATION = "ad_location";
	/**
	 * Ad locations are 0 to 3 with no gaps, separate from the ad_location key text.
	 */
	public static final int AD_LOCATION_PREVIEW = 0;
	public static final int AD_LOCATION_COVER = 1;
	public static final int AD_LOCATION_MAP = 2;
	public static final int AD_LOCATION_TIMER = 3;
	public static final String AD_LOCATION_PRIORITY = "ad_location_priority";
	public static final String AD_NAME = "ad_name";
	public static final String AD_PREVIEW = "ad_preview";
	public static final String AD_URL = "ad_url";
	public static final String AD_VISIT_RECORD_ID = "ad_visit_record_id";
	public static final String COVER_REQUEST = "cover_request";
	public static final String COVER_URL = "cover_url";

	// answer
	public static final String ANSWER = "answer";
	public static final String ANSWER_CORRECT_IMAGE = "answer_correct_image";
	public static final String ANSWER_CORRECT_MESSAGE = "answer_correct_message";
	public static final String ANSWER_CORRECT_TITLE = "answer_correct_title";
	public static final String ANSWER_HINT_CLICK = "answer_hint_click";
	public static final String ANSWER_HINT_IMAGE = "answer_hint_image";
	public static final String ANSWER_HINT_MESSAGE = "answer_hint_message";
	public static final String ANSWER_HINT_TITLE = "answer_hint_title";
	public static final String ANSWER_WRONG_IMAGE = "answer_wrong_image";
	public static final String ANSWER_WRONG_MESSAGE = "answer_wrong_message";
	public static final String ANSWER_WRONG_TITLE = "answer_wrong_title";

	// app
	public static final String APP_CODE = "app_code";
	public static final String APP_LOCAL_TOKEN = "app_local_token";
	public static final String APP_RESTART = "app_restart";
	public static final String CLIENT_OS = "client_os";
	public static final String CANCEL = "cancel";
	public static final String CANCEL_UPDATE = "cancel_update";

	// ar
	public static final String AR_CLICK = "ar_click";
	public static final String AR_ID = "ar_id";
	public static final String AR_MEMORIAL_CLICK = "ar_memorial_click";
	public static final String AR_MODE_RECEIVER = "ar_mode_receiver";
	/**
	 * Same text as RESULT_IMAGE, result_image.
	 */
	public static final String AR_RESULT_IMAGE = "result_image";
	public static final String AR_SCENE_IMAGE = "image_scene_image";
	/**
	 * Same text as VOICE, voice, at the end of the class.
	 */
	public static final String AR_VOICE = "voice";
	public static final String SCENE_CHECK = "image_scene_check";
	public static final String SCENE_HINT = "image_scene_hint";

	public static final String AUTHOR = "author";
	public static final String AUTO_PLAY = "auto_play";
	/**
	 * The text begins back_, not background_ as the constant name does.
	 */
	public static final String BACKGROUND_LOCATION_REQUEST = "back_location_request";

	// connectivity check states
	public static final int CHECK_CONNECTIVITY_REQUEST = 0;
	/**
	 * Connectivity check steps run from 0 to 2 in request, response, pass order.
	 */
	public static final int CHECK_CONNECTIVITY_RESPONSE = 1;
	public static final int CHECK_CONNECTIVITY_PASS = 2;
	public static final String CHECK_TIME = "check_time";
	public static final String CLICK_TYPE = "click_type";

	// item combination
	public static final String COMBINE_ITEM_ONE_ATTRIBUTE_ID = "item1_attribute_id";
	/**
	 * The first two items are item1 and item2, and the result is item3.
	 */
	public static final String COMBINE_ITEM_ONE_ID = "item1_id";
	public static final String COMBINE_ITEM_RESULT_ID = "item3_id";
	public static final String COMBINE_ITEM_TWO_ATTRIBUTE_ID = "item2_attribute_id";
	public static final String COMBINE_ITEM_TWO_ID = "item2_id";

	// scan results
	public static final int SCANER_RESULT = 2;
	/**
	 * Scan codes 101 and 102 sit apart from SCANER_RESULT 2 and PHOTO_PICKED_WITH_DATA 1.
	 */
	public static final int GENERAL_SCAN_RESULT = 101;
	public static final int COUPON_SCAN_RESULT = 102;
	public static final int PHOTO_PICKED_WITH_DATA = 1;

	public static final String DETECT_FINISHED_SPOT = "detect_finished_spot";

	// download
	public static final String DOWNLOAD = "download";
	/**
	 * Value 1, the same as NOTIFICATION_ID_UPLOAD.
	 */
	public static final int DOWNLOAD_ID_GAMEDOWNLOAD = 1;
	public static final String DOWNLOAD_PROGRESS = "download_progress";
	/**
	 * Package-prefixed like LOGIN_MENU_ENTRANCE; it has a separate text from DOWNLOAD_PROGRESS and
	 * DOWNLOAD.
	 */
	public static final String DOWNLOAD_RESULT = "com.lorrelin.DOWNLOAD_RESULT";
	public static final String DOWNLOAD_UPDATE_COUNT = "download_update_count";
	public static final String UPLOAD = "upload";

	public static final String EVENT_NOTICE_SKIP = "event_notice_skip";
	public static final String EXTENSION = "extension";
	public static final String FAVORITE = "favorite";
	public static final String IS_FAVORITE = "is_favorite";

	// list filters
	public static final int FILTER_DOWNLOAD = 0;
	/**
	 * List filters are numbered 0 to 2.
	 */
	public static final int FILTER_RANKING = 1;
	public static final int FILTER_DATE = 2;

	// game
	public static final String GAME = "game";
	/**
	 * The text is game_download_num, not game_download_time as the constant name suggests.
	 */
	public static final String GAME_DOWNLOAD_TIME = "game_download_num";
	public static final String GAME_ID_ARRAY = "game_id_array";
	public static final String GAME_INFO = "game_info";
	public static final String GAME_RANK = "game_rank";
	public static final String GAME_RANK_COUNT = "game_rank_count";
	public static final String GAME_RELATION_ARRAY = "game_relation_array";
	public static final String GAME_STAGE_IMAGE = "game_stage_image";
	public static final String GAME_STAGE_VOICE_CHECK = "game_stage_voice_check";
	public static final String GAME_TIME = "game_time";
	public static final String GAME_UPDATE_TIME = "game_update_time";

	public static final String HASHTAG = "hashtag";
	public static final String IGNORE_LOCATION = "ignore_location";
	public static final String IMAGE_FILEPATH = "image_filepath";
	public static final String IS_DISPLAY_MUSIC = "is_display_music";
	public static final String IS_DISPLAY_TEXT = "is_display_text";
	public static final String IS_DOWNLOAD = "is_download";
	public static final String IS_FINISH = "is_finish";
	public static final String IS_FOLLOWING = "is_following";
	public static final String LOCATION = "location";
	/**
	 * The text is plural, multiple_routes, while MULTIPLE_ROUTE_ID is singular.
	 */
	public static final String MULTIPLE_ROUTE = "multiple_routes";
	public static final String MULTIPLE_ROUTE_ID = "multiple_route_id";
	/**
	 * Same text as SQL_TYPE_NAME_EN, name_en.
	 */
	public static final String NAME_EN = "name_en";
	public static final String NEW_CONTENT = "new_content";
	public static final String NEW_CONTENT_MESSAGE = "new_content_message";
	public static final String PARAM = "param";
	public static final String PREVIEW = "preview";
	public static final String PREVIEW_THREAD = "preview_thread";

	// privacy
	public static final int PRIVACY_PUBLIC = 0;
	/**
	 * Privacy levels from 0, public, to 2, self only.
	 */
	public static final int PRIVACY_FRIEND = 1;
	public static final int PRIVACY_SELF = 2;

	public static final String PROFILE_PIC = "profile_pic";

	// quests
	public static final String QUESTION = "question";
	public static final String QUESTION_HTML = "question_html";
	public static final String QUESTS = "quests";
	/**
	 * QUEST_CUSTOM and QUEST_URL are capitalized, Custom and Url, unlike the lower-case quest
	 * keys.
	 */
	public static final String QUEST_CUSTOM = "Custom";
	public static final String QUEST_ID = "quest_id";
	public static final String QUEST_OPTION_ID = "quest_option_id";
	public static final String QUEST_URL = "Url";

	// radar
	public static final String RADAR_ID = "radar_id";
	/**
	 * Radar coordinates use radar_lat and radar_long, matching the lat and long suffix style of
	 * gps_lat.
	 */
	public static final String RADAR_LAT = "radar_lat";
	public static final String RADAR_LONG = "radar_long";

	public static final String RANK_ID = "rank_id";
	public static final String RANK_TYPE = "rank_type";
	public static final String RECORDS = "records";
	public static final String RELATION_GUIDE_ID = "relation_guide_id";
	public static final String SCORE = "score";
	public static final String SELECTED = "selected";
	public static final String SETTING = "setting";
	public static final String SHARE = "share";
	public static final String SHORT_TOOLBAR = "short_toolbar";
	public static final String SOURCE = "source";
	public static final String SPOT = "spot";
	public static final String SPOT_LIST = "spot_list";
	public static final String SPOT_PREVIEW = "spot_preview";
	public static final String SUCCESS = "success";

	// survey
	public static final String SURVEY = "survey";
	public static final String SURVEY_ID = "survey_id";
	public static final String SURVEY_QUESTIONNAIRE_ID = "survey_questionnaire_id";

	public static final String TARGET_GUIDE_ID = "target_guide_id";
	public static final String TARGET_USER_ID = "target_user_id";
	public static final String TIME = "time";
	public static final String TIME_PERIOD = "time_period";
	public static final String TOKEN = "token";
	public static final String TOUR_RATING_ID = "tour_rating_id";
	/**
	 * TYPE_SCENE is 0 and TYPE_FOOD is 1; these ints share numbers with many other sets in this
	 * class.
	 */
	public static final int TYPE_SCENE = 0;
	public static final int TYPE_FOOD = 1;
	public static final String VERSION = "version";
	public static final String VIDEO_CLICK = "video_click";
	public static final String VIEW = "view";
	/**
	 * Same text as AR_VOICE, voice.
	 */
	public static final String VOICE = "voice";
}
