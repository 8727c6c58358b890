package com.jalbetor.client;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int popup_hide = 2130772012;
        public static int popup_show = 2130772013;

        private anim() {
        }
    }

    public static final class color {
        public static int bg_input = 2131034145;
        public static int black = 2131034146;
        public static int blue_500 = 2131034147;
        public static int darkGrayBackground = 2131034166;
        public static int grayBackground = 2131034213;
        public static int grayBackgroundTrans = 2131034214;
        public static int grayText = 2131034215;
        public static int lightGrayBackground = 2131034218;
        public static int purple_200 = 2131035055;
        public static int purple_500 = 2131035056;
        public static int purple_700 = 2131035057;
        public static int teal_200 = 2131035070;
        public static int teal_700 = 2131035071;
        public static int white = 2131035074;

        private color() {
        }
    }

    public static final class drawable {
        public static int add = 2131165304;
        public static int arrow_down_button = 2131165305;
        public static int ava = 2131165306;
        public static int badge_mpaa = 2131165309;
        public static int badge_rating = 2131165310;
        public static int bg_input = 2131165311;
        public static int blank = 2131165312;
        public static int circle_background = 2131165321;
        public static int circle_border_ripple = 2131165322;
        public static int ic_arrow_down = 2131165329;
        public static int ic_clear = 2131165336;
        public static int ic_database = 2131165339;
        public static int ic_eject = 2131165340;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int ic_more_vert = 2131165349;
        public static int ic_next = 2131165355;
        public static int ic_pause = 2131165356;
        public static int ic_person_white = 2131165357;
        public static int ic_play = 2131165358;
        public static int ic_prev = 2131165359;
        public static int ic_refresh = 2131165360;
        public static int ic_search = 2131165361;
        public static int img = 2131165363;
        public static int item_background = 2131165364;
        public static int item_background_light = 2131165365;
        public static int item_background_rounded = 2131165366;
        public static int logo = 2131165367;
        public static int menu = 2131165390;
        public static int noimg = 2131165429;
        public static int popup_background = 2131165443;
        public static int popup_bg = 2131165444;
        public static int popup_bg_player = 2131165445;
        public static int popup_genre_bg = 2131165446;
        public static int ripple_background = 2131165447;
        public static int search_button = 2131165448;
        public static int search_field_bg = 2131165449;
        public static int seekbar_progress = 2131165450;
        public static int seekbar_thumb = 2131165451;
        public static int status_offline = 2131165452;
        public static int status_online = 2131165453;
        public static int trans = 2131165457;
        public static int update_button = 2131165458;
        public static int youtube = 2131165459;

        private drawable() {
        }
    }

    public static final class id {
        public static int actorsTv = 2131230794;
        public static int add_connect = 2131230796;
        public static int arrowIv = 2131230808;
        public static int aspect_16_9 = 2131230810;
        public static int aspect_1_85 = 2131230811;
        public static int aspect_2_35 = 2131230812;
        public static int aspect_2_39 = 2131230813;
        public static int aspect_4_3 = 2131230814;
        public static int aspect_default = 2131230815;
        public static int aspect_menu = 2131230816;
        public static int aspect_screen = 2131230817;
        public static int audio_menu = 2131230819;
        public static int audio_scroll = 2131230820;
        public static int authScroll = 2131230821;
        public static int auth_root = 2131230822;
        public static int avatar = 2131230830;
        public static int awardsTv = 2131230831;
        public static int bases_container = 2131230835;
        public static int btnConnections = 2131230851;
        public static int btnForgotCancel = 2131230852;
        public static int btnForgotPassword = 2131230853;
        public static int btnForgotSend = 2131230854;
        public static int btnGenre = 2131230855;
        public static int btnGoogleLogin = 2131230856;
        public static int btnGoogleRegister = 2131230857;
        public static int btnLogin = 2131230858;
        public static int btnLoginTab = 2131230859;
        public static int btnLogout = 2131230860;
        public static int btnMenu = 2131230861;
        public static int btnRefreshBase = 2131230862;
        public static int btnRegister = 2131230863;
        public static int btnRegisterTab = 2131230864;
        public static int btnSearch = 2131230865;
        public static int btn_aspect = 2131230866;
        public static int btn_audio = 2131230867;
        public static int btn_cancel = 2131230868;
        public static int btn_connect = 2131230869;
        public static int btn_delete = 2131230870;
        public static int btn_eject = 2131230871;
        public static int btn_menu = 2131230872;
        public static int btn_next = 2131230873;
        public static int btn_play_pause = 2131230874;
        public static int btn_playlist = 2131230875;
        public static int btn_prev = 2131230876;
        public static int btn_transcode = 2131230877;
        public static int btn_zoom = 2131230878;
        public static int budgetTv = 2131230879;
        public static int connectItemRoot = 2131230906;
        public static int container = 2131230908;
        public static int controls_layout = 2131230913;
        public static int descriptionTv = 2131230929;
        public static int dialog_button = 2131230935;
        public static int dialog_message = 2131230936;
        public static int dialog_title = 2131230937;
        public static int directorTv = 2131230940;
        public static int etForgotEmail = 2131230971;
        public static int etLoginEmail = 2131230972;
        public static int etLoginPassword = 2131230973;
        public static int etRegisterEmail = 2131230974;
        public static int etRegisterPassword = 2131230975;
        public static int etRegisterRepeatPassword = 2131230976;
        public static int etRegisterUsername = 2131230977;
        public static int etSearch = 2131230978;
        public static int et_host_pin = 2131230979;
        public static int et_host_uid = 2131230980;
        public static int filesContainer = 2131230985;
        public static int film_container = 2131230990;
        public static int genreTv = 2131231003;
        public static int header_layout = 2131231013;
        public static int imgAvatar = 2131231029;
        public static int imgLogo = 2131231030;
        public static int infoLayout = 2131231035;
        public static int layoutTabs = 2131231044;
        public static int loading = 2131231053;
        public static int loginForm = 2131231054;
        public static int main_layout = 2131231056;
        public static int menu_copy_id = 2131231083;
        public static int menu_delete = 2131231084;
        public static int menu_details = 2131231085;
        public static int menu_root = 2131231086;
        public static int menu_wakeup = 2131231087;
        public static int metaTv = 2131231089;
        public static int mpaaTv = 2131231099;
        public static int origTitleTv = 2131231164;
        public static int playlist_menu = 2131231181;
        public static int playlist_scroll = 2131231182;
        public static int popup_container = 2131231183;
        public static int popup_progress_bar = 2131231184;
        public static int popup_progress_text = 2131231185;
        public static int popup_sub_text = 2131231186;
        public static int popup_title = 2131231187;
        public static int posterIv = 2131231190;
        public static int posterLargeIv = 2131231191;
        public static int progressBar = 2131231193;
        public static int ratingTv = 2131231197;
        public static int recycler_base = 2131231200;
        public static int recycler_connects = 2131231201;
        public static int registerForm = 2131231202;
        public static int rowActors = 2131231214;
        public static int rowAwards = 2131231215;
        public static int rowBudget = 2131231216;
        public static int rowDirector = 2131231217;
        public static int rowGenre = 2131231218;
        public static int seek_bar = 2131231240;
        public static int status = 2131231278;
        public static int swipeRefreshLayout = 2131231289;
        public static int switch_autoplay = 2131231290;
        public static int titleLargeTv = 2131231328;
        public static int titleTv = 2131231329;
        public static int title_layout = 2131231330;
        public static int topBar = 2131231334;
        public static int trailerBtn = 2131231338;
        public static int transcode_menu = 2131231339;
        public static int transcode_scroll = 2131231340;
        public static int tvBaseName = 2131231352;
        public static int tv_current_time = 2131231353;
        public static int tv_film_title = 2131231354;
        public static int tv_searching_label = 2131231355;
        public static int tv_speed = 2131231356;
        public static int tv_total_time = 2131231357;
        public static int tv_volume_percent = 2131231358;
        public static int txtAppName = 2131231359;
        public static int txtUsername = 2131231360;
        public static int username = 2131231366;
        public static int vlcVideoLayout = 2131231379;
        public static int volume_panel = 2131231380;
        public static int volume_seekbar = 2131231381;
        public static int yearTv = 2131231391;
        public static int zoom_menu = 2131231392;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int auth_form = 2131427357;
        public static int base_form = 2131427358;
        public static int connects_form = 2131427361;
        public static int dialog_aspect = 2131427378;
        public static int dialog_confirm_delete = 2131427379;
        public static int dialog_connection_details = 2131427380;
        public static int dialog_forgot_password = 2131427381;
        public static int dialog_trailer_search = 2131427382;
        public static int fragment_video_player = 2131427383;
        public static int item_connect = 2131427386;
        public static int item_film = 2131427387;
        public static int popup_connect = 2131427457;
        public static int popup_menu = 2131427458;
        public static int popup_progress = 2131427459;

        private layout() {
        }
    }

    public static final class menu {
        public static int connect_options = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int jalbetor_host = 2131755008;
        public static int jalbetor_host_pem = 2131755009;
        public static int jalbetor_host_public = 2131755010;

        private raw() {
        }
    }

    public static final class string {
        public static int actions_menu = 2131820571;
        public static int add_connect = 2131820572;
        public static int app_name = 2131820574;
        public static int audiotracks = 2131820576;
        public static int connect = 2131820595;
        public static int do_login = 2131820597;
        public static int do_register = 2131820598;
        public static int eject = 2131820599;
        public static int email = 2131820600;
        public static int jalbetor = 2131820609;
        public static int login = 2131820613;
        public static int login_with_google = 2131820614;
        public static int logo = 2131820615;
        public static int logotype = 2131820616;
        public static int menu_btn = 2131820656;
        public static int next = 2131820725;
        public static int next_button = 2131820726;
        public static int or = 2131820727;
        public static int password = 2131820728;
        public static int play_pause_button = 2131820734;
        public static int previous = 2131820735;
        public static int previous_button = 2131820736;
        public static int register = 2131820737;
        public static int repeat_password = 2131820738;
        public static int username = 2131820746;

        private string() {
        }
    }

    public static final class style {
        public static int BlueRoundedButton = 2131886370;
        public static int ConnectsPopupMenuStyle = 2131886374;
        public static int ConnectsPopupMenuTheme = 2131886375;
        public static int CustomDialogTheme = 2131886376;
        public static int DialogAnimation = 2131886377;
        public static int PopupAnimation = 2131886418;
        public static int Theme_Filmexclient = 2131886710;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017152;
        public static int file_paths = 2132017153;

        private xml() {
        }
    }
}
