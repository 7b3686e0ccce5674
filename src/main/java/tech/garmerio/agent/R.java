package tech.garmerio.agent;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int managed_configuration = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int mc_server_title = 0x7f09000c;
        public static int mc_server_desc = 0x7f09000b;
        public static int mc_mdm_title = 0x7f09000a;
        public static int mc_mdm_desc = 0x7f090009;
        public static int mc_token_title = 0x7f09000e;
        public static int mc_token_desc = 0x7f09000d;
    }
}
