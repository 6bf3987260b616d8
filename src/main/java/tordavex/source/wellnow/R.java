package tordavex.source.wellnow;

public final class R {
    public static final class string {
        public static final int about = 2130968681;
        public static final int action_settings = 2130968617;
        public static final int active = 2130968634;
        public static final int alarms = 2130968695;
        public static final int app_name = 2130968576;
        public static final int bt_dont = 2130968637;
        public static final int bt_listen = 2130968636;
        public static final int bt_next = 2130968640;
        public static final int bt_phonetime = 2130968616;
        public static final int bt_prev = 2130968639;
        public static final int bt_recal = 2130968647;
        public static final int bt_silence = 2130968638;
        public static final int bt_unpair = 2130968622;
        public static final int config = 2130968694;
        public static final int connected_to = 2130968602;
        public static final int descr_overflow_button = 2130968581;
        public static final int fault_desc_0 = 2130968665;
        public static final int fault_desc_1 = 2130968666;
        public static final int fault_desc_2 = 2130968667;
        public static final int fault_desc_3 = 2130968668;
        public static final int fault_desc_4 = 2130968669;
        public static final int fault_desc_5 = 2130968670;
        public static final int fault_desc_6 = 2130968671;
        public static final int fault_desc_7 = 2130968672;
        public static final int fault_desc_8 = 2130968673;
        public static final int fault_desc_9 = 2130968674;
        public static final int fault_desc_a = 2130968675;
        public static final int fault_desc_b = 2130968676;
        public static final int fault_desc_c = 2130968677;
        public static final int fault_desc_d = 2130968678;
        public static final int fault_desc_e = 2130968679;
        public static final int fault_desc_f = 2130968680;
        public static final int fault_name_0 = 2130968649;
        public static final int fault_name_1 = 2130968650;
        public static final int fault_name_2 = 2130968651;
        public static final int fault_name_3 = 2130968652;
        public static final int fault_name_4 = 2130968653;
        public static final int fault_name_5 = 2130968654;
        public static final int fault_name_6 = 2130968655;
        public static final int fault_name_7 = 2130968656;
        public static final int fault_name_8 = 2130968657;
        public static final int fault_name_9 = 2130968658;
        public static final int fault_name_a = 2130968659;
        public static final int fault_name_b = 2130968660;
        public static final int fault_name_c = 2130968661;
        public static final int fault_name_d = 2130968662;
        public static final int fault_name_e = 2130968663;
        public static final int fault_name_f = 2130968664;
        public static final int fmt_amp = 2130968610;
        public static final int fmt_volt = 2130968609;
        public static final int fmt_watt = 2130968611;
        public static final int i0_logfile = 2130968583;
        public static final int i1_logfile = 2130968584;
        public static final int keep_service = 2130968580;
        public static final int lbl_24hr = 2130968613;
        public static final int lbl_acal = 2130968642;
        public static final int lbl_am = 2130968614;
        public static final int lbl_appinfo = 2130968682;
        public static final int lbl_apptxt = 2130968683;
        public static final int lbl_appver = 2130968684;
        public static final int lbl_author = 2130968686;
        public static final int lbl_balancealarm = 2130968628;
        public static final int lbl_baud = 2130968645;
        public static final int lbl_bcal = 2130968643;
        public static final int lbl_dayctalarm = 2130968630;
        public static final int lbl_dcount = 2130968598;
        public static final int lbl_hours = 2130968620;
        public static final int lbl_lcst = 2130968600;
        public static final int lbl_lct = 2130968601;
        public static final int lbl_license = 2130968693;
        public static final int lbl_monver = 2130968608;
        public static final int lbl_motorstart = 2130968623;
        public static final int lbl_ncount = 2130968599;
        public static final int lbl_nightlen = 2130968619;
        public static final int lbl_nightstart = 2130968618;
        public static final int lbl_nitectalarm = 2130968631;
        public static final int lbl_pairpin = 2130968621;
        public static final int lbl_pha = 2130968588;
        public static final int lbl_pharn = 2130968594;
        public static final int lbl_pharx = 2130968595;
        public static final int lbl_phastn = 2130968590;
        public static final int lbl_phastx = 2130968591;
        public static final int lbl_phb = 2130968589;
        public static final int lbl_phbrn = 2130968596;
        public static final int lbl_phbrx = 2130968597;
        public static final int lbl_phbstn = 2130968592;
        public static final int lbl_phbstx = 2130968593;
        public static final int lbl_pkgerr = 2130968685;
        public static final int lbl_pm = 2130968615;
        public static final int lbl_psvver = 2130968607;
        public static final int lbl_recalibratealarm = 2130968632;
        public static final int lbl_runcuralarm = 2130968627;
        public static final int lbl_runtmalarm = 2130968629;
        public static final int lbl_seconds = 2130968624;
        public static final int lbl_skip = 2130968646;
        public static final int lbl_software = 2130968691;
        public static final int lbl_source = 2130968692;
        public static final int lbl_startcuralarm = 2130968626;
        public static final int lbl_tcal = 2130968644;
        public static final int lbl_time = 2130968612;
        public static final int lbl_vcal = 2130968641;
        public static final int lbl_voltalarm = 2130968625;
        public static final int lbl_volts = 2130968585;
        public static final int lbl_vrunmax = 2130968587;
        public static final int lbl_vrunmin = 2130968586;
        public static final int lbl_xlat = 2130968687;
        public static final int manifest_description = 2130968577;
        public static final int monitor = 2130968635;
        public static final int no_bt = 2130968605;
        public static final int no_bt_permission = 2130968604;
        public static final int no_data = 2130968606;
        public static final int not_connected = 2130968603;
        public static final int notice_access = 2130968633;
        public static final int service_description = 2130968578;
        public static final int title_activity_main = 2130968579;
        public static final int translator_0 = 2130968688;
        public static final int translator_1 = 2130968689;
        public static final int translator_2 = 2130968690;
        public static final int v_logfile = 2130968582;
        public static final int well_now = 2130968648;
    }

    public static final class menu {
        public static final int toolbar_menu = 2131034112;
    }

    public static final class layout {
        public static final int activity_about = 2130903040;
        public static final int activity_alarms = 2130903041;
        public static final int activity_config = 2130903042;
        public static final int activity_main = 2130903043;
    }

    public static final class id {
        public static final int about_grid = 2131099648;
        public static final int about_license = 2131099652;
        public static final int about_source = 2131099651;
        public static final int about_ware = 2131099650;
        public static final int action_about = 2131099663;
        public static final int action_alarms = 2131099662;
        public static final int action_config = 2131099661;
        public static final int alarms_grid = 2131099653;
        public static final int alarms_svc = 2131099654;
        public static final int btnow = 2131099658;
        public static final int config_grid = 2131099656;
        public static final int lblappinfo = 2131099649;
        public static final int lblvcal = 2131099655;
        public static final int main_grid = 2131099659;
        public static final int textconfig = 2131099657;
        public static final int textmain = 2131099660;
    }

    public static final class drawable {
        public static final int app_ico = 2130837504;
        public static final int app_ico96 = 2130837505;
        public static final int smol_ico = 2130837506;
    }

    public static final class attr {
    }
}
