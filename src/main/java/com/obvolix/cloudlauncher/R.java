package com.obvolix.cloudlauncher;

public final class R {
    public static final class attr {
        public static final int circleCrop=0x7f010000;
        public static final int imageAspectRatio=0x7f010001;
        public static final int imageAspectRatioAdjust=0x7f010002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f020000;
        public static final int activity_vertical_margin=0x7f020001;
    }
    public static final class drawable {
        public static final int circle=0x7f030000;
        public static final int drawer_shadow=0x7f030001;
        public static final int ic_action_back=0x7f030002;
        public static final int ic_action_forward=0x7f030003;
        public static final int ic_action_star=0x7f030004;
        public static final int ic_archive_24dp=0x7f030005;
        public static final int ic_drawer=0x7f030006;
        public static final int ic_launcher=0x7f030007;
        public static final int widget_select_background=0x7f030008;
    }
    public static final class id {
        public static final int action_add_widget=0x7f040000;
        public static final int action_clear_installed_archive=0x7f040001;
        public static final int action_hide_bar=0x7f040002;
        public static final int action_icon_pack_select=0x7f040003;
        public static final int action_sys_settings=0x7f040004;
        public static final int action_toggle_disable_widget_float=0x7f040005;
        public static final int action_toggle_lock=0x7f040006;
        public static final int adjust_height=0x7f040007;
        public static final int adjust_width=0x7f040008;
        public static final int all_app_tot=0x7f040009;
        public static final int alphabet_ll=0x7f04000a;
        public static final int apps_fav_gv=0x7f04000b;
        public static final int apps_lv=0x7f04000c;
        public static final int archive=0x7f04000d;
        public static final int base_frl=0x7f04000e;
        public static final int del=0x7f04000f;
        public static final int drawer_layout=0x7f040010;
        public static final int fav=0x7f040011;
        public static final int fav_tot=0x7f040012;
        public static final int imageView=0x7f040013;
        public static final int info=0x7f040014;
        public static final int label=0x7f040015;
        public static final int longclick_tot=0x7f040016;
        public static final int mask_fav_delete=0x7f040017;
        public static final int menu_tot=0x7f040018;
        public static final int next_tut_bt=0x7f040019;
        public static final int none=0x7f04001a;
        public static final int placeholder_bottom=0x7f04001b;
        public static final int placeholder_top=0x7f04001c;
        public static final int progressBar=0x7f04001d;
        public static final int quick=0x7f04001e;
        public static final int quickLauncher_ll=0x7f04001f;
        public static final int quick_tot=0x7f040020;
        public static final int remove_button=0x7f040021;
        public static final int share=0x7f040022;
        public static final int shortcut_background=0x7f040023;
        public static final int shortcuts=0x7f040024;
        public static final int skip_tut_bt=0x7f040025;
        public static final int slide_tot=0x7f040026;
        public static final int textview=0x7f040027;
        public static final int tot=0x7f040028;
        public static final int wait=0x7f040029;
        public static final int widget=0x7f04002a;
        public static final int widget_config=0x7f04002b;
        public static final int widget_edits=0x7f04002c;
        public static final int widgets_ll=0x7f04002d;
        public static final int widgets_sv=0x7f04002e;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f050000;
    }
    public static final class layout {
        public static final int alphabet_lv=0x7f060000;
        public static final int app=0x7f060001;
        public static final int home=0x7f060002;
        public static final int home_base=0x7f060003;
        public static final int home_drawer=0x7f060004;
        public static final int home_drawer_right=0x7f060005;
        public static final int shortcut=0x7f060006;
        public static final int tot=0x7f060007;
        public static final int widget_config_layout=0x7f060008;
        public static final int widget_provider_list_item=0x7f060009;
    }
    public static final class menu {
        public static final int app_menu=0x7f070000;
        public static final int main=0x7f070001;
    }
    public static final class raw {
        public static final int cacerts=0x7f080000;
        public static final int gtm_analytics=0x7f080001;
    }
    public static final class string {
        public static final int action_add_widget=0x7f090000;
        public static final int action_clear_installed_archive=0x7f090001;
        public static final int action_hide_actionbar=0x7f090002;
        public static final int action_ops_manage=0x7f090003;
        public static final int action_select_icon_pack=0x7f090004;
        public static final int action_sys_settings=0x7f090005;
        public static final int action_toggle_lock=0x7f090006;
        public static final int add_widgets_title=0x7f090007;
        public static final int alert_archive=0x7f090008;
        public static final int app_name=0x7f090009;
        public static final int app_removed=0x7f09000a;
        public static final int archive=0x7f09000b;
        public static final int archived=0x7f09000c;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f09000d;
        public static final int auth_google_play_services_client_google_display_name=0x7f09000e;
        public static final int common_google_play_services_unknown_issue=0x7f09000f;
        public static final int delete=0x7f090010;
        public static final int desktop=0x7f090011;
        public static final int disabled=0x7f090012;
        public static final int drawer_close=0x7f090013;
        public static final int drawer_open=0x7f090014;
        public static final int enabled=0x7f090015;
        public static final int fav=0x7f090016;
        public static final int ga_trackingId=0x7f090017;
        public static final int gcm_defaultSenderId=0x7f090018;
        public static final int google_app_id=0x7f090019;
        public static final int hello_world=0x7f09001a;
        public static final int info=0x7f09001b;
        public static final int locked=0x7f09001c;
        public static final int no_icon_pack=0x7f09001d;
        public static final int quick=0x7f09001e;
        public static final int share=0x7f09001f;
        public static final int toggle_floating_widgets=0x7f090020;
        public static final int unlocked=0x7f090021;
        public static final int widget_float=0x7f090022;
        public static final int widget_missing=0x7f090023;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int AppThemeMaterial=0x7f0a0002;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
    public static final class xml {
        public static final int global_tracker=0x7f0c0000;
        public static final int provider_paths=0x7f0c0001;
    }
}
