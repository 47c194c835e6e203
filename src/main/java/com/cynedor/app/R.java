package com.cynedor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;
        public static int kinio_background = 2131034180;
        public static int kinio_mint = 2131034181;
        public static int kinio_paper = 2131034182;
        public static int kinio_sage = 2131034183;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_stat_kinio = 2131165302;
        public static int kinio_alarm_clock = 2131165305;
        public static int kinio_symbol = 2131165306;
        public static int splash = 2131165320;
        public static int widget_botao_fundo = 2131165324;
        public static int widget_card = 2131165325;
        public static int widget_note_icon = 2131165326;
        public static int widget_primary = 2131165327;
        public static int widget_soft = 2131165328;
        public static int widget_vital_icon = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int widget_add = 2131230923;
        public static int widget_btn_abrir = 2131230924;
        public static int widget_btn_documento = 2131230925;
        public static int widget_btn_nota = 2131230926;
        public static int widget_btn_remedio = 2131230927;
        public static int widget_detail_0 = 2131230928;
        public static int widget_detail_1 = 2131230929;
        public static int widget_detail_2 = 2131230930;
        public static int widget_dose_0 = 2131230931;
        public static int widget_dose_1 = 2131230932;
        public static int widget_dose_2 = 2131230933;
        public static int widget_empty = 2131230934;
        public static int widget_icon = 2131230935;
        public static int widget_name_0 = 2131230936;
        public static int widget_name_1 = 2131230937;
        public static int widget_name_2 = 2131230938;
        public static int widget_next = 2131230939;
        public static int widget_open = 2131230940;
        public static int widget_person = 2131230941;
        public static int widget_previous = 2131230942;
        public static int widget_progress = 2131230943;
        public static int widget_settings = 2131230944;
        public static int widget_subtitle = 2131230945;
        public static int widget_take_0 = 2131230946;
        public static int widget_take_1 = 2131230947;
        public static int widget_take_2 = 2131230948;
        public static int widget_title = 2131230949;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_atalhos = 2131427373;
        public static int widget_medicoes_preview = 2131427374;
        public static int widget_registro = 2131427375;
        public static int widget_remedios = 2131427376;
        public static int widget_remedios_preview = 2131427377;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int kinio_widget_0 = 2131623991;
        public static int kinio_widget_1 = 2131623992;
        public static int kinio_widget_10 = 2131623993;
        public static int kinio_widget_11 = 2131623994;
        public static int kinio_widget_12 = 2131623995;
        public static int kinio_widget_13 = 2131623996;
        public static int kinio_widget_14 = 2131623997;
        public static int kinio_widget_15 = 2131623998;
        public static int kinio_widget_16 = 2131623999;
        public static int kinio_widget_17 = 2131624000;
        public static int kinio_widget_18 = 2131624001;
        public static int kinio_widget_19 = 2131624002;
        public static int kinio_widget_2 = 2131624003;
        public static int kinio_widget_20 = 2131624004;
        public static int kinio_widget_21 = 2131624005;
        public static int kinio_widget_3 = 2131624006;
        public static int kinio_widget_4 = 2131624007;
        public static int kinio_widget_5 = 2131624008;
        public static int kinio_widget_6 = 2131624009;
        public static int kinio_widget_7 = 2131624010;
        public static int kinio_widget_8 = 2131624011;
        public static int kinio_widget_9 = 2131624012;
        public static int package_name = 2131624014;
        public static int title_activity_main = 2131624017;
        public static int widget_atalhos_name = 2131624018;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int locales_config = 2131820547;
        public static int network_security_config = 2131820549;
        public static int widget_atalhos_info = 2131820550;
        public static int widget_medicoes_info = 2131820551;
        public static int widget_nota_info = 2131820552;
        public static int widget_remedios_info = 2131820553;

        private xml() {}
    }
}
