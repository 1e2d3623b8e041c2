package com.evneto.chiyocast;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f050061;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int access_check_failed = 0x7f0d001b;
        public static int app_name = 0x7f0d001f;
        public static int back = 0x7f0d0020;
        public static int camera_access_failed = 0x7f0d0028;
        public static int camera_channel = 0x7f0d0029;
        public static int camera_connected = 0x7f0d002a;
        public static int camera_description = 0x7f0d002b;
        public static int camera_heading = 0x7f0d002c;
        public static int camera_notification_body = 0x7f0d002d;
        public static int camera_notification_title = 0x7f0d002e;
        public static int camera_permission = 0x7f0d002f;
        public static int camera_preparing = 0x7f0d0030;
        public static int camera_publish_failed = 0x7f0d0031;
        public static int camera_start_failed = 0x7f0d0032;
        public static int cancel = 0x7f0d0033;
        public static int checking_access = 0x7f0d0034;
        public static int close = 0x7f0d0035;
        public static int collaboration_reconnecting = 0x7f0d0038;
        public static int create = 0x7f0d0039;
        public static int create_project = 0x7f0d003a;
        public static int creating = 0x7f0d003b;
        public static int email = 0x7f0d003f;
        public static int email_unverified = 0x7f0d0040;
        public static int email_verified = 0x7f0d0041;
        public static int entering_project = 0x7f0d0042;
        public static int error_camera_parameters = 0x7f0d0043;
        public static int error_credentials = 0x7f0d0044;
        public static int error_forbidden = 0x7f0d0045;
        public static int error_http = 0x7f0d0046;
        public static int error_network = 0x7f0d0047;
        public static int error_no_camera = 0x7f0d0048;
        public static int error_no_scene = 0x7f0d0049;
        public static int error_not_found = 0x7f0d004a;
        public static int error_permission = 0x7f0d004b;
        public static int error_project_access = 0x7f0d004c;
        public static int error_project_left = 0x7f0d004d;
        public static int error_rate_limit = 0x7f0d004e;
        public static int error_request = 0x7f0d004f;
        public static int error_server = 0x7f0d0050;
        public static int error_session = 0x7f0d0051;
        public static int error_timeout = 0x7f0d0052;
        public static int error_websocket = 0x7f0d0053;
        public static int language = 0x7f0d0056;
        public static int language_system = 0x7f0d0057;
        public static int login = 0x7f0d0058;
        public static int login_intro = 0x7f0d0059;
        public static int logout = 0x7f0d005a;
        public static int news = 0x7f0d009e;
        public static int organization = 0x7f0d00a0;
        public static int organization_removed = 0x7f0d00a1;
        public static int organization_unavailable = 0x7f0d00a2;
        public static int organizations_load_error = 0x7f0d00a3;
        public static int organizations_loading = 0x7f0d00a4;
        public static int owner_organization = 0x7f0d00a5;
        public static int owner_personal = 0x7f0d00a6;
        public static int password = 0x7f0d00a7;
        public static int prepare_failed = 0x7f0d00a8;
        public static int preparing = 0x7f0d00a9;
        public static int profile = 0x7f0d00aa;
        public static int project_access_revoked = 0x7f0d00ab;
        public static int project_description = 0x7f0d00ac;
        public static int project_name = 0x7f0d00ad;
        public static int project_owner = 0x7f0d00ae;
        public static int projects = 0x7f0d00af;
        public static int projects_empty = 0x7f0d00b0;
        public static int projects_load_error = 0x7f0d00b1;
        public static int refresh = 0x7f0d00b4;
        public static int retry_connection = 0x7f0d00b5;
        public static int screen_access_failed = 0x7f0d00b6;
        public static int screen_audio_permission = 0x7f0d00b7;
        public static int screen_authorization_cancelled = 0x7f0d00b8;
        public static int screen_channel = 0x7f0d00b9;
        public static int screen_connected = 0x7f0d00ba;
        public static int screen_description = 0x7f0d00bb;
        public static int screen_heading = 0x7f0d00bc;
        public static int screen_notification_body = 0x7f0d00bd;
        public static int screen_notification_title = 0x7f0d00be;
        public static int screen_preparing = 0x7f0d00bf;
        public static int screen_publish_failed = 0x7f0d00c0;
        public static int screen_start_failed = 0x7f0d00c1;
        public static int share_connecting = 0x7f0d00c4;
        public static int share_idle = 0x7f0d00c5;
        public static int share_status = 0x7f0d00c6;
        public static int share_stopped = 0x7f0d00c7;
        public static int start_camera = 0x7f0d00c9;
        public static int start_screen = 0x7f0d00ca;
        public static int stop_camera = 0x7f0d00cf;
        public static int stop_requested = 0x7f0d00d0;
        public static int stop_screen = 0x7f0d00d1;
        public static int switch_camera = 0x7f0d00d2;
        public static int update_available_body = 0x7f0d00d8;
        public static int update_available_title = 0x7f0d00d9;
        public static int update_download = 0x7f0d00da;
        public static int update_later = 0x7f0d00db;
        public static int update_required_body = 0x7f0d00dc;
        public static int update_required_title = 0x7f0d00dd;
        public static int username = 0x7f0d00de;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ChiyoCast = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int locales_config = 0x7f100002;

        private xml() {
        }
    }
}
