package com.garvaro.repose;

public final class R {
    private R() {}

    public static final class array {
        public static int xposed_scope = 2130903040;

        private array() {}
    }

    public static final class drawable {
        public static int ic_chevron = 2131230861;
        public static int ic_repose = 2131230875;

        private drawable() {}
    }

    public static final class string {
        public static int acknowledge = 2131689499;
        public static int acknowledge_confirmation = 2131689500;
        public static int admin_description = 2131689501;
        public static int admin_in_user = 2131689502;
        public static int allow_sms = 2131689503;
        public static int allowed = 2131689504;
        public static int app_name = 2131689506;
        public static int app_settings = 2131689507;
        public static int attempts_progress = 2131689509;
        public static int available = 2131689510;
        public static int back = 2131689511;
        public static int capability_credential = 2131689530;
        public static int capability_face = 2131689531;
        public static int capability_fingerprint = 2131689532;
        public static int capability_panic = 2131689533;
        public static int capability_power_menu = 2131689534;
        public static int choice_fail_biometrics_both = 2131689538;
        public static int choice_fail_biometrics_face = 2131689539;
        public static int choice_fail_biometrics_fingerprint = 2131689540;
        public static int choice_fail_biometrics_none = 2131689541;
        public static int choice_fail_reset_credential = 2131689542;
        public static int choice_fail_reset_unlock = 2131689543;
        public static int choice_fail_source_admin = 2131689544;
        public static int choice_fail_source_hook = 2131689545;
        public static int choice_inbox_mode_both = 2131689546;
        public static int choice_inbox_mode_off = 2131689547;
        public static int choice_inbox_mode_passphrase = 2131689548;
        public static int choice_inbox_mode_signed = 2131689549;
        public static int choice_panic_type_password = 2131689550;
        public static int choice_panic_type_pin = 2131689551;
        public static int choice_profile_failure_abort = 2131689552;
        public static int choice_profile_failure_reboot = 2131689553;
        public static int choice_sms_mode_both = 2131689554;
        public static int choice_sms_mode_off = 2131689555;
        public static int choice_sms_mode_passphrase = 2131689556;
        public static int choice_sms_mode_signed = 2131689557;
        public static int choice_unlock_scope_any = 2131689558;
        public static int choice_unlock_scope_authenticated = 2131689559;
        public static int choice_unlock_scope_credential = 2131689560;
        public static int choose_rule = 2131689561;
        public static int connecting = 2131689563;
        public static int controls = 2131689564;
        public static int device_admin = 2131689565;
        public static int device_help = 2131689566;
        public static int discard = 2131689567;
        public static int discard_message = 2131689568;
        public static int discard_title = 2131689569;
        public static int duration_without_unlock = 2131689570;
        public static int engine = 2131689571;
        public static int engine_active = 2131689572;
        public static int engine_offline = 2131689573;
        public static int engine_unavailable = 2131689574;
        public static int error_action_running = 2131689576;
        public static int error_admin_required = 2131689577;
        public static int error_apk_module_mismatch = 2131689578;
        public static int error_engine_unavailable = 2131689579;
        public static int error_generic = 2131689580;
        public static int error_hook_unavailable = 2131689581;
        public static int error_identity_changed = 2131689583;
        public static int error_invalid_device_id = 2131689584;
        public static int error_invalid_inbox_url = 2131689585;
        public static int error_invalid_panic_password = 2131689586;
        public static int error_invalid_panic_pin = 2131689587;
        public static int error_invalid_profile = 2131689588;
        public static int error_invalid_public_key = 2131689589;
        public static int error_invalid_secret = 2131689590;
        public static int error_invalid_timezone = 2131689591;
        public static int error_invalid_window_days = 2131689592;
        public static int error_missing_inbox_token = 2131689593;
        public static int error_missing_panic_secret = 2131689594;
        public static int error_missing_public_key = 2131689595;
        public static int error_missing_remote_secret = 2131689596;
        public static int error_root_denied = 2131689597;
        public static int error_root_timeout = 2131689598;
        public static int error_sms_permission_required = 2131689599;
        public static int error_unlock_required = 2131689600;
        public static int error_untrusted_engine = 2131689601;
        public static int export_diagnostics = 2131689602;
        public static int exported = 2131689603;
        public static int f_command_ttl = 2131689605;
        public static int f_device_id = 2131689606;
        public static int f_fail_biometrics = 2131689607;
        public static int f_fail_boot_reset = 2131689608;
        public static int f_fail_enabled = 2131689609;
        public static int f_fail_limit = 2131689610;
        public static int f_fail_reset = 2131689611;
        public static int f_fail_source = 2131689612;
        public static int f_failure_user = 2131689613;
        public static int f_inbox_interval = 2131689614;
        public static int f_inbox_mode = 2131689615;
        public static int f_inbox_token = 2131689616;
        public static int f_inbox_url = 2131689617;
        public static int f_panic_enabled = 2131689618;
        public static int f_panic_secret = 2131689619;
        public static int f_panic_type = 2131689620;
        public static int f_power_menu_enabled = 2131689621;
        public static int f_profile = 2131689622;
        public static int f_profile_failure = 2131689623;
        public static int f_public_key = 2131689624;
        public static int f_remote_secret = 2131689625;
        public static int f_sms_mode = 2131689626;
        public static int f_snooze_minutes = 2131689627;
        public static int f_timed_enabled = 2131689628;
        public static int f_timed_minutes = 2131689629;
        public static int f_timed_wait_locked = 2131689630;
        public static int f_timezone = 2131689631;
        public static int f_unlock_scope = 2131689632;
        public static int f_user = 2131689633;
        public static int f_window_days = 2131689634;
        public static int f_window_enabled = 2131689635;
        public static int f_window_end = 2131689636;
        public static int f_window_minutes = 2131689637;
        public static int f_window_start = 2131689638;
        public static int f_window_wait_locked = 2131689639;
        public static int failures_description = 2131689642;
        public static int failures_help = 2131689643;
        public static int full_day_window = 2131689644;
        public static int group_device = 2131689645;
        public static int group_failures = 2131689646;
        public static int group_panic = 2131689647;
        public static int group_remote = 2131689648;
        public static int group_timer = 2131689649;
        public static int group_window = 2131689650;
        public static int how_it_works = 2131689652;
        public static int keep_editing = 2131689655;
        public static int keep_saved = 2131689656;
        public static int keep_saved_credentials = 2131689657;
        public static int minutes = 2131689704;
        public static int missing_user = 2131689705;
        public static int module_description = 2131689706;
        public static int no_profile = 2131689781;
        public static int no_timezone_results = 2131689782;
        public static int not_allowed = 2131689783;
        public static int notifications = 2131689784;
        public static int number_range = 2131689785;
        public static int off = 2131689786;
        public static int open_app_settings = 2131689787;
        public static int open_security_settings = 2131689788;
        public static int overnight_window = 2131689789;
        public static int panic_description = 2131689790;
        public static int panic_help = 2131689791;
        public static int passphrase_warning = 2131689792;
        public static int pause_power_menu = 2131689798;
        public static int pause_then_reboot = 2131689799;
        public static int permission_not_granted = 2131689800;
        public static int permissions = 2131689801;
        public static int protection_off = 2131689802;
        public static int protection_on = 2131689803;
        public static int reboot_action = 2131689804;
        public static int reboot_only = 2131689805;
        public static int reenter_secrets = 2131689806;
        public static int refresh = 2131689807;
        public static int remote_help = 2131689808;
        public static int remote_summary = 2131689809;
        public static int remove_saved = 2131689810;
        public static int remove_secret = 2131689811;
        public static int remove_secret_message = 2131689812;
        public static int resume = 2131689813;
        public static int resume_confirmation = 2131689814;
        public static int save_changes = 2131689815;
        public static int saved = 2131689816;
        public static int schedule_summary = 2131689817;
        public static int screen_lock_required = 2131689818;
        public static int screen_lock_title = 2131689819;
        public static int search_timezone = 2131689821;
        public static int seconds = 2131689825;
        public static int secret_saved = 2131689826;
        public static int secret_will_remove = 2131689827;
        public static int security_triggers = 2131689828;
        public static int settings_changed = 2131689829;
        public static int skip = 2131689832;
        public static int skip_confirmation = 2131689833;
        public static int skipped = 2131689834;
        public static int snooze = 2131689835;
        public static int snoozed = 2131689836;
        public static int start_engine = 2131689837;
        public static int state_failed = 2131689838;
        public static int state_idle = 2131689839;
        public static int state_reboot_requested = 2131689840;
        public static int state_running = 2131689841;
        public static int state_shutdown_requested = 2131689842;
        public static int status_and_access = 2131689843;
        public static int system_timezone = 2131689845;
        public static int timer_description = 2131689846;
        public static int timer_waiting_unlock = 2131689847;
        public static int timers = 2131689848;
        public static int timing_help = 2131689849;
        public static int unavailable = 2131689850;
        public static int unlock_settings = 2131689851;
        public static int user_label = 2131689852;
        public static int waiting_unlock = 2131689853;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131886080;
        public static int admin = 2131886081;
        public static int data_extraction_rules = 2131886082;

        private xml() {}
    }
}
