package com.bluetooth.vagerasedtcall;

public final class R {
    private R() {
    }

    public static final class array {
        public static int prefBluetoothDeviceListArray = 2130771968;
        public static int prefBluetoothDeviceListArrayValues = 2130771969;
        public static int prefUnitsListArray = 2130771970;
        public static int prefUnitsListArrayValues = 2130771971;

        private array() {
        }
    }

    public static final class drawable {
        public static int bt_icon = 2131034112;
        public static int button_shape = 2131034113;
        public static int button_shape_focused = 2131034114;
        public static int clear_dtc = 2131034115;
        public static int custom_button = 2131034116;
        public static int dtc_warning = 2131034117;
        public static int ecu_state_unknow = 2131034118;
        public static int elm327_android = 2131034119;
        public static int email = 2131034120;
        public static int firmware = 2131034121;
        public static int green_buble = 2131034122;
        public static int ic_action_overflow = 2131034123;
        public static int ic_action_settings = 2131034124;
        public static int ic_check_elm327 = 2131034125;
        public static int ic_launcher = 2131034126;
        public static int ic_launcher2 = 2131034127;
        public static int ic_menu_delete = 2131034128;
        public static int ic_menu_manage = 2131034129;
        public static int ic_menu_upload = 2131034130;
        public static int ic_search_category_default = 2131034131;
        public static int read_ecu_list = 2131034144;
        public static int red_buble = 2131034145;
        public static int search_icon = 2131034146;
        public static int share = 2131034147;
        public static int stat_bluetooth_off = 2131034148;
        public static int stat_bluetooth_on = 2131034149;
        public static int stat_sys_data_bluetooth_connected = 2131034150;
        public static int yellow_buble = 2131034151;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131099652;
        public static int btnCheckElm = 2131099659;
        public static int btnEcuList = 2131099660;
        public static int btnScanAll = 2131099661;
        public static int button2 = 2131099662;
        public static int device_mac = 2131099670;
        public static int device_name = 2131099671;
        public static int dtc_desc = 2131099672;
        public static int dtc_image = 2131099673;
        public static int dtc_item_image = 2131099674;
        public static int dtc_list = 2131099675;
        public static int dtc_string_code = 2131099676;
        public static int ecu_activity_menu = 2131099677;
        public static int ecu_list = 2131099678;
        public static int ecu_name = 2131099679;
        public static int ecu_small_text = 2131099680;
        public static int find_bluetooth = 2131099686;
        public static int image = 2131099690;
        public static int image_dtc_status = 2131099691;
        public static int image_layout = 2131099692;
        public static int menu_clear_dtc = 2131099699;
        public static int menu_read_dtc = 2131099700;
        public static int menu_send_raport = 2131099701;
        public static int menu_settings = 2131099702;
        public static int menu_share_scan = 2131099703;
        public static int menu_test_buzzer = 2131099704;
        public static int menu_test_gauge = 2131099705;
        public static int menu_test_lamp = 2131099706;
        public static int menu_test_light = 2131099707;
        public static int menu_test_segment = 2131099708;
        public static int menu_view_history = 2131099709;
        public static int profileSwitcher = 2131099715;
        public static int rlistView1 = 2131099719;
        public static int rlistView2 = 2131099720;
        public static int thumbnail = 2131099728;
        public static int txt_spacing1 = 2131099732;
        public static int txt_spacing2 = 2131099733;
        public static int txt_spacing3 = 2131099734;
        public static int txt_spacing4 = 2131099735;

        private id() {
        }
    }

    public static final class layout {
        public static int bluetooth_device_main = 2131230720;
        public static int dtc_list_item = 2131230721;
        public static int dtc_list_main = 2131230722;
        public static int ecu_list_item = 2131230723;
        public static int ecu_list_main = 2131230724;
        public static int item = 2131230725;
        public static int main = 2131230726;

        private layout() {
        }
    }

    public static final class menu {
        public static int ecu_activity_main = 2131296256;
        public static int ecu_list_context_menu = 2131296257;
        public static int ecu_list_context_menu_view_only = 2131296258;
        public static int ecu_list_context_menu_whistory = 2131296259;
        public static int ecu_list_dash_context_menu = 2131296260;
        public static int ecu_list_dash_context_menu_whistory = 2131296261;
        public static int main = 2131296262;

        private menu() {
        }
    }

    public static final class raw {
        public static int buzzer_test = 2131361792;
        public static int clear_dtc = 2131361793;
        public static int ecu_list = 2131361794;
        public static int firmware_v024 = 2131361795;
        public static int firmware_v027 = 2131361796;
        public static int gauge_test = 2131361797;
        public static int json0 = 2131361798;
        public static int json1 = 2131361799;
        public static int json2 = 2131361800;
        public static int json3 = 2131361801;
        public static int json6 = 2131361802;
        public static int jsonb = 2131361803;
        public static int jsonc = 2131361804;
        public static int jsonp = 2131361805;
        public static int jsontp2 = 2131361806;
        public static int jsonu = 2131361807;
        public static int lamp_test = 2131361808;
        public static int light_test = 2131361809;
        public static int pubkey = 2131361810;
        public static int read_dtc = 2131361811;
        public static int read_zgw_list = 2131361812;
        public static int script = 2131361813;
        public static int script_clear_all = 2131361814;
        public static int segment_test = 2131361815;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;
        public static int hello_world = 2131427329;
        public static int menu_settings = 2131427330;
        public static int menu_update = 2131427331;
        public static int pref_bluetooth_device_list_tile = 2131427332;
        public static int pref_bt_service_autoconnect = 2131427333;
        public static int pref_bt_service_tile = 2131427334;
        public static int pref_debug_tile = 2131427335;
        public static int pref_upload_log = 2131427336;
        public static int txt_back_to_connect = 2131427338;
        public static int txt_bluetooth_disabled = 2131427339;
        public static int txt_bluetooth_error = 2131427340;
        public static int txt_bluetooth_notsuported = 2131427341;
        public static int txt_button_check_elm = 2131427342;
        public static int txt_button_checking_elm = 2131427343;
        public static int txt_button_run = 2131427344;
        public static int txt_button_scan_all = 2131427345;
        public static int txt_button_search = 2131427346;
        public static int txt_car_details = 2131427347;
        public static int txt_check_updates = 2131427348;
        public static int txt_code = 2131427349;
        public static int txt_codes = 2131427350;
        public static int txt_compleate = 2131427351;
        public static int txt_connect_bluetooth = 2131427352;
        public static int txt_decode_error_2 = 2131427353;
        public static int txt_ecu_offline = 2131427354;
        public static int txt_elm_device_not_supported = 2131427355;
        public static int txt_elm_version_old = 2131427356;
        public static int txt_error = 2131427357;
        public static int txt_error_no_connection = 2131427358;
        public static int txt_error_update = 2131427359;
        public static int txt_finding_bluetooth = 2131427360;
        public static int txt_info = 2131427361;
        public static int txt_menu_read = 2131427362;
        public static int txt_menu_test_buzzer = 2131427363;
        public static int txt_menu_test_gauge = 2131427364;
        public static int txt_menu_test_lamp = 2131427365;
        public static int txt_menu_test_light = 2131427366;
        public static int txt_menu_test_segment = 2131427367;
        public static int txt_menu_view_history = 2131427368;
        public static int txt_no_internet = 2131427369;
        public static int txt_permision_required_bluetooth = 2131427370;
        public static int txt_permision_required_location = 2131427371;
        public static int txt_permision_required_storage = 2131427372;
        public static int txt_permision_required_write = 2131427373;
        public static int txt_problem_email = 2131427374;
        public static int txt_read_zgw_list = 2131427375;
        public static int txt_send_email = 2131427376;
        public static int txt_send_log = 2131427377;
        public static int txt_share = 2131427378;
        public static int txt_test_result_error = 2131427379;
        public static int txt_test_result_ok = 2131427380;
        public static int txt_uds_decoding = 2131427381;
        public static int txt_unknow = 2131427382;
        public static int txt_update_firmware = 2131427383;
        public static int txt_updated = 2131427384;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131492864;
        public static int AppTheme = 2131492865;
        public static int MyActionButtonOverflow = 2131492866;
        public static int MyTheme = 2131492867;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        public static int settings = 2131623937;

        private xml() {
        }
    }
}
