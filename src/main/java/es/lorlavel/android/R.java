package es.lorlavel.android;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int fontName = 0x7f03023c;
        public static int metaButtonBarButtonStyle = 0x7f030373;
        public static int metaButtonBarStyle = 0x7f030374;
        public static int minTextSize = 0x7f030379;
    }
    public static final class color {
        private color() {}
        public static int black_overlay = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
        public static int fab_margin = 0x7f060094;
    }
    public static final class drawable {
        private drawable() {}
        public static int background_splash = 0x7f070079;
        public static int backgroung_top_item = 0x7f07007a;
        public static int icon_catalogo = 0x7f0700b2;
        public static int icon_eventos = 0x7f0700b3;
        public static int icon_tienda = 0x7f0700b4;
        public static int icon_tiendas = 0x7f0700b5;
        public static int mgi_progress_bar = 0x7f0700cc;
        public static int pdf_scroll_handle_right = 0x7f070100;
        public static int pushpin = 0x7f070101;
        public static int shape_semi_transparent = 0x7f070102;
        public static int splash_claim = 0x7f070103;
        public static int tab_indicator = 0x7f070104;
        public static int tab_selector = 0x7f070105;
    }
    public static final class id {
        private id() {}
        public static int action_catalog = 0x7f08003a;
        public static int action_events = 0x7f08003e;
        public static int action_shop = 0x7f080045;
        public static int action_stores = 0x7f080046;
        public static int infoWindowContent = 0x7f0800ef;
        public static int infoWindowTitle = 0x7f0800f0;
        public static int loading_panel = 0x7f080102;
        public static int main_content = 0x7f080104;
        public static int map = 0x7f080105;
        public static int menu_item_image = 0x7f08011f;
        public static int menu_item_text = 0x7f080120;
        public static int pdfView = 0x7f080176;
        public static int progress_bar = 0x7f08017d;
        public static int realtabcontent = 0x7f080182;
        public static int splash = 0x7f0801b6;
        public static int toolbar = 0x7f0801f1;
        public static int top_menu_item_layout = 0x7f0801f5;
        public static int webView = 0x7f080210;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int content_main = 0x7f0b001d;
        public static int fragment_catalog = 0x7f0b002e;
        public static int fragment_events = 0x7f0b002f;
        public static int fragment_layout = 0x7f0b0030;
        public static int fragment_shop = 0x7f0b0031;
        public static int fragment_stores = 0x7f0b0032;
        public static int map_info_window = 0x7f0b003c;
        public static int top_menu_item = 0x7f0b0075;
    }
    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int splash_background = 0x7f0e0001;
    }
    public static final class string {
        private string() {}
        public static int action_settings = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int base_pages_url = 0x7f10001f;
        public static int call = 0x7f100025;
        public static int connection_error = 0x7f100043;
        public static int download_catalog_error = 0x7f100044;
        public static int get_directions = 0x7f10004b;
        public static int google_app_id = 0x7f10004c;
        public static int read_stores_error = 0x7f1000c0;
        public static int tab_catalog = 0x7f1000c8;
        public static int tab_events = 0x7f1000c9;
        public static int tab_shop = 0x7f1000ca;
        public static int tab_shop_title = 0x7f1000cb;
        public static int tab_stores = 0x7f1000cc;
        public static int tab_stores_title = 0x7f1000cd;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_AppBarOverlay = 0x7f11000c;
        public static int AppTheme_NoActionBar = 0x7f11000d;
        public static int AppTheme_PopupOverlay = 0x7f11000e;
        public static int BoldText = 0x7f110126;
        public static int FullscreenActionBarStyle = 0x7f11012a;
        public static int FullscreenTheme = 0x7f11012b;
        public static int GenericProgressBackground = 0x7f11012c;
        public static int LightText = 0x7f11012d;
        public static int RegularMapText = 0x7f110156;
        public static int SplashTheme = 0x7f1101c3;
        public static int TitleBarText = 0x7f11033b;
        public static int TransparentProgressDialog = 0x7f11033c;
    }
    public static final class styleable {
        private styleable() {}
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int CustomFontView_fontName = 0;
        public static int CustomFontView_minTextSize = 1;
        public static int[] ButtonBarContainerTheme = {
            0x7f030373, 0x7f030374
        };
        public static int[] CustomFontView = {
            0x7f03023c, 0x7f030379
        };
    }
}
