/*
 * Groups the app module's integer resource IDs into nested holder classes named after each
 * resource type, so code refers to a resource as, for example,
 * AppResources.drawable.assets_ic_ping. Each holder has a private constructor and only static int
 * fields, so it is used without creating instances.
 */
package co.tornetro.loopvpn;

/**
 * Resource IDs of the app module.
 */
public final class AppResources {
    /**
     * No instances; the outer class only serves as a namespace for the nested holders.
     */
    private AppResources() {}

    /**
     * String resource IDs, one static field per resource name.
     */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
        public static int react_native_dev_server_ip = 0x7f1100ea;
        public static int REVENUECAT_IOS_API_KEY = 0x7f110000;
    }

    /**
     * Integer resource IDs.
     */
    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0a0043;
    }

    /**
     * Launcher icon IDs in four variants: plain, background, foreground and round.
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    /**
     * Color resource IDs.
     */
    public static final class color {
        private color() {}
        public static int launch_screen_background = 0x7f06006d;
    }

    /**
     * Raw resource IDs.
     */
    public static final class raw {
        private raw() {}
        public static int keep = 0x7f100002;
    }

    /**
     * Style resource IDs.
     */
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000d;
    }

    /**
     * Drawable resource IDs, one static field per image name.
     */
    public static final class drawable {
        private drawable() {}
        public static int assets_bg_main = 0x7f080077;
        public static int assets_connect_connected = 0x7f080078;
        public static int assets_connect_disabled = 0x7f080079;
        public static int assets_connect_error = 0x7f08007a;
        public static int assets_ic_avail = 0x7f08007b;
        public static int assets_ic_base = 0x7f08007c;
        public static int assets_ic_cam = 0x7f08007d;
        public static int assets_ic_copy = 0x7f08007e;
        public static int assets_ic_domain_to_ip = 0x7f08007f;
        public static int assets_ic_json_for = 0x7f080080;
        public static int assets_ic_key = 0x7f080081;
        public static int assets_ic_ping = 0x7f080082;
        public static int assets_ic_settings = 0x7f080083;
        public static int assets_ic_tab = 0x7f080084;
        public static int assets_ic_tools = 0x7f080085;
        public static int assets_ic_whois = 0x7f080086;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800fe;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800ff;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080100;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080101;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080102;
        public static int rn_edit_text_material = 0x7f080114;
    }

}
